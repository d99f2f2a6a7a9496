/*
 * Sends the composer text as an edit or a new message, and puts the text back into the input if
 * the call fails.
 */
package de.valroto.chat

/** Edit an existing message or send a new one (text + optional reply). */
internal suspend fun ChatActivity.sendText(edit: Msg?, text: String, room: Room) {
    runCatching {
        // An edit sends no reply target, so replyTo only applies to new messages.
        if (edit != null) Api.edit(edit.id, text)
        else Api.send(room.id, text, replyTo?.id)
    }.onSuccess {
        adapter.upsert(it); clearComposerModes()
        list.scrollToPosition(adapter.itemCount - 1)
    }.onFailure { input.setText(text); toast(it.message ?: "Senden fehlgeschlagen") }
}
