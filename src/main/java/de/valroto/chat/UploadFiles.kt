/*
 * Reads each picked file fully into memory and uploads them all together with the trimmed composer
 * text as one message.
 */
package de.valroto.chat

import android.net.Uri

internal suspend fun ChatActivity.uploadFiles(picked: List<Uri>, room: Room) {
    runCatching {
        val files = picked.map { uri ->
            val name = queryName(uri) ?: "datei"
            val mime = contentResolver.getType(uri) ?: "application/octet-stream"
            // One unreadable stream throws inside runCatching, so nothing in the batch is
            // uploaded.
            val part = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw ApiException("Datei nicht lesbar")
            Api.UploadFile(name, mime, part)
        }
        Api.upload(room.id, input.text.toString().trim(), replyTo?.id, files)
    }.onSuccess {
        // The input is cleared only on success, so a failed upload keeps the typed caption.
        input.setText(""); clearComposerModes()
        adapter.upsert(it)
        list.scrollToPosition(adapter.itemCount - 1)
    }.onFailure { toast(it.message ?: "Upload fehlgeschlagen") }
}
