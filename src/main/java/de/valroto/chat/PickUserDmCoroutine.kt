/*
 * Opens or creates a direct-message room with the chosen user; i must index into users.
 */
package de.valroto.chat

/** Aus der Benutzerliste einen Nutzer wählen → DM öffnen/erstellen. */
suspend fun ChatActivity.pickUserDmCoroutine(users: List<User>, i: Int) {
    runCatching { Api.createDm(users[i].id) }
        .onSuccess { openDm(it.roomId, it.user.displayName) }
        .onFailure { toast(it.message ?: "DM fehlgeschlagen") }
}
