/*
 * Fetches room messages bounded by the target message id plus one, merges them and scrolls to that
 * message.
 */
package de.valroto.chat

class JumpToCoroutine(
    private val room: Room,
    private val m: Msg,
    private val activity: ChatActivity
) {
    suspend fun run() {
        runCatching { Api.messages(room.id, m.id + 1) }
            .onSuccess { ms ->
                activity.adapter.merge(ms); activity.hasMore = ms.size >= 50
                val idx = activity.adapter.indexOfId(m.id)
                // If the id is absent, scrolls to the last item of the batch. An empty batch gives
                // -1, which is clamped to 0.
                activity.list.scrollToPosition(if (idx < 0) (ms.size - 1).coerceAtLeast(0) else idx)
            }
            .onFailure { activity.toast(it.message ?: "Sprung fehlgeschlagen") }
    }
}
