/*
 * Downloads an attachment into the cache's files folder, then hands it to another app through a
 * FileProvider URI; a failed download or write and a missing viewer each end in a toast.
 */
package de.valroto.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Lädt die Datei herunter und öffnet sie mit einer passenden App. */
suspend fun ChatActivity.openAttachmentCoroutine(attachment: Attachment) {
    runCatching { withContext(Dispatchers.IO) {
        // Datei über /api/attachments/{id} herunterladen.
        val req = Request.Builder()
            .url("https://files.example/api/attachments/${attachment.id}")
            .build()
        Api.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("Download fehlgeschlagen")
            val dir = java.io.File(cacheDir, "files").apply { mkdirs() }
            // Every character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, e.g. "my report.pdf" becomes "my_report.pdf".
            val safe = attachment.filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val file = java.io.File(dir, safe)
            resp.body?.byteStream()?.use { input ->
                file.outputStream().use { out -> input.copyTo(out) }
            }
            // The pair is destructured as (file, mime) in onSuccess.
            file to attachment.mime
        }
    } }.onSuccess { (file, mime) ->
        val uri = androidx.core.content.FileProvider.getUriForFile(
            this, "$packageName.fileprovider", file
        )
        val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime.ifBlank { "*/*" })
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { startActivity(view) }
            .onFailure { toast("Keine App für diesen Dateityp") }
    }.onFailure {
        toast(it.message ?: "Download fehlgeschlagen")
    }
}
