/*
 * Exception type that carries only a message string, without a cause.
 */
package de.valroto.chat

class ApiException(message: String) : Exception(message)
