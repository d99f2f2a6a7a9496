/*
 * Searches a room's messages and lets the user jump to one hit picked from a dialog; no hits or an
 * error give a toast.
 */
package de.valroto.chat

import androidx.appcompat.app.AlertDialog

/** Sucht Nachrichten im Raum und springt zum gewählten Treffer. */
suspend fun ChatActivity.searchRoomCoroutine(room: Room, q: String) {
    runCatching { Api.search(room.id, q) }
        .onSuccess { res ->
            if (res.isEmpty()) { toast("Keine Treffer"); return@onSuccess }
            // Each label shows the sender and at most 60 characters of the body.
            val labels = res.map { "${it.userName}: ${it.body.take(60)}" }
            AlertDialog.Builder(this)
                .setTitle("Treffer")
                .setItems(labels.toTypedArray()) { _, i -> jumpTo(res[i]) }
                .show()
        }
        .onFailure { toast(it.message ?: "Suche fehlgeschlagen") }
}
