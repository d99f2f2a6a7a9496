/*
 * Pairs the id of the reacting user with the emoji they chose.
 */
package de.valroto.chat

data class Reaction(val userId: Long, val emoji: String)
