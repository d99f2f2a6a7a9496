/*
 * Foreground service with an ongoing notification. It keeps its own event stream and, while no
 * chat screen is shown (App.foreground is false), posts a notification for each new message from
 * someone else, with the sender and the text. A lost stream is reopened after a delay.
 */
package de.valroto.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

/**
 * Runs in the foreground with an ongoing notification and holds its own event stream, separate
 * from the screen's. The listener parses each event as JSON, keeps only "message" events, skips
 * your own messages and all messages while App.foreground is set, and posts the rest. Closing or
 * failing streams come back through reconnect, which opens a new one after 5 s unless onDestroy
 * has set events to null.
 */
class ChatService : Service() {
    private var events: EventSource? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * A getter, so the system service is looked up on each use.
     */
    private val notifications get() = getSystemService(NotificationManager::class.java)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // This must follow channel creation on Android O and later, where a notification needs an
        // existing channel.
        startForeground(ONGOING, notification(getString(R.string.app_name), "Verbunden").setOngoing(true).build())
        events = Api.events(listener)
    }

    override fun onDestroy() {
        val e = events
        // events is cleared before cancel, so the close or failure that follows posts a reconnect
        // that finds null and does nothing.
        events = null
        e?.cancel()
        super.onDestroy()
    }

    private fun notification(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)

    private val listener = object : EventSourceListener() {
        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            // Data that isn't JSON, events of another type and messages that fail to parse are
            // dropped silently.
            val o = runCatching { JSONObject(data) }.getOrNull() ?: return
            if (o.optString("type") != "message") return
            val m = runCatching { Api.parseMessage(o.getJSONObject("message")) }.getOrNull() ?: return
            if (App.foreground || m.userId == Session.meId) return
            // The message id becomes the notification id, so each message gets its own
            // notification. A message with no text shows "[Datei]".
            notifications.notify(m.id.toInt(), notification(m.userName, m.body.ifEmpty { "[Datei]" }).setAutoCancel(true).build())
        }

        override fun onClosed(eventSource: EventSource) = reconnect()
        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) = reconnect()

        private fun reconnect() {
            // Runs on the main looper 5 s later. Each close or failure posts one attempt, and the
            // new stream reuses this listener.
            main.postDelayed({ if (events != null) events = Api.events(this) }, 5000)
        }
    }

    companion object {
        private const val CHANNEL = "chat"
        private const val ONGOING = 1
    }
}
