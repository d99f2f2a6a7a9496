/*
 * Immutable snapshot of a quoted message with its display name and deleted flag.
 */
package de.valroto.chat

data class Quote(val id: Long, val displayName: String, val body: String, val deleted: Boolean)
