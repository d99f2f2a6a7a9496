/*
 * Immutable direct conversation: its room, the peer, the last message's text and time, and the
 * peer's presence.
 */
package de.valroto.chat

data class Dm(
    val roomId: Long,
    val user: User,
    val lastBody: String,
    val lastTime: Long,
    val online: Boolean,
    val lastSeen: Long,
)
