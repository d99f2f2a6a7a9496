/*
 * Deletes the message on the server, then upserts the returned message or toasts the error.
 */
package de.valroto.chat

class ConfirmDeleteCoroutine(
    private val m: Msg,
    private val activity: ChatActivity
) {
    suspend fun run() {
        runCatching { Api.delete(m.id) }
            .onSuccess { activity.adapter.upsert(it) }
            .onFailure { activity.toast(it.message ?: "Löschen fehlgeschlagen") }
    }
}
