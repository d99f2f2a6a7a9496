/*
 * Loads room messages bounded by a raw id plus one, merges them and scrolls to that id.
 */
package de.valroto.chat

class JumpToIdCoroutine(
    private val room: Room,
    private val id: Long,
    private val activity: ChatActivity
) {
    suspend fun run() {
        runCatching { Api.messages(room.id, id + 1) }
            .onSuccess { ms ->
                activity.adapter.merge(ms); activity.hasMore = ms.size >= 50
                val idx = activity.adapter.indexOfId(id)
                // For a missing id, the fallback is the batch's last index. For an empty batch, 0
                // - 1 = -1 is coerced to 0.
                activity.list.scrollToPosition(if (idx < 0) (ms.size - 1).coerceAtLeast(0) else idx)
            }
            .onFailure { activity.toast(it.message ?: "Sprung fehlgeschlagen") }
    }
}
