/*
 * Immutable room description with its id, name, kind and adminWrite flag.
 */
package de.valroto.chat

data class Room(val id: Long, val name: String, val kind: String, val adminWrite: Boolean)
