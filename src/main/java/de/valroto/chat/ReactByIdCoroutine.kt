/*
 * Sends an emoji reaction and puts the returned message into the adapter.
 */
package de.valroto.chat

/** Reaktion per Nachrichten-ID. */
suspend fun ChatActivity.reactByIdCoroutine(id: Long, emoji: String) {
    runCatching { Api.react(id, emoji) }
        .onSuccess { adapter.upsert(it) }
        .onFailure { toast(it.message ?: "Reaktion fehlgeschlagen") }
}
