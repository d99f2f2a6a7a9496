/*
 * Fetches an image attachment through Api.client from /api/attachments/{id}, decodes it off the
 * main thread and calls back on the main thread with the bitmap, or null when it fails. Loaded
 * bitmaps are kept, so recycled rows don't fetch them again.
 */
package de.valroto.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import okhttp3.Request

object ImageLoader {
    private val cache = LruCache<Long, Bitmap>(50)
    private val main = Handler(Looper.getMainLooper())

    fun load(id: Long, callback: (Bitmap?) -> Unit) {
        cache.get(id)?.let { callback(it); return }
        Thread {
            val bitmap = runCatching {
                val req = Request.Builder().url("https://files.example/api/attachments/$id").build()
                Api.client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) BitmapFactory.decodeStream(resp.body?.byteStream()) else null
                }
            }.getOrNull()
            if (bitmap != null) cache.put(id, bitmap)
            main.post { callback(bitmap) }
        }.start()
    }
}
