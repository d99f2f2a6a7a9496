/*
 * Fills the list with a room's messages and scrolls to the end.
 */
package de.valroto.chat

/** Raum öffnen und Verlauf laden. */
suspend fun ChatActivity.openRoomCoroutine(room: Room) {
    runCatching { Api.messages(room.id) }
        .onSuccess {
            adapter.submit(it)
            hasMore = it.size >= 50
            // coerceAtLeast keeps an empty result at position 0 instead of -1.
            list.scrollToPosition((it.size - 1).coerceAtLeast(0))
        }
        .onFailure { toast(it.message ?: "Laden fehlgeschlagen") }
}
