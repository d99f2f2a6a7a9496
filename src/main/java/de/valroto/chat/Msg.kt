/*
 * Immutable chat message carrying its author, an optional quoted reply, reactions and attachments.
 */
package de.valroto.chat

data class Msg(
    val id: Long,
    val roomId: Long,
    val body: String,
    val createdAt: Long,
    val edited: Boolean,
    val deleted: Boolean,
    val userId: Long,
    val userName: String,
    val reply: Quote?,
    val reactions: List<Reaction>,
    val attachments: List<Attachment>,
)
