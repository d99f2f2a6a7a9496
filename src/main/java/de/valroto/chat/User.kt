/*
 * Immutable user record with id, username, display name and admin flag.
 */
package de.valroto.chat

data class User(val id: Long, val username: String, val displayName: String, val isAdmin: Boolean)
