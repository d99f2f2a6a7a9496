/*
 * Reacts to the chat's server-sent event stream. Open, close and ready events drive the connection
 * indicator. Presence events update a per-user map and refresh the DM title. Message events either
 * upsert into the visible room or raise that room's unread count. Callbacks run off the main
 * thread, so every UI change goes through runOnUiThread.
 */
package de.valroto.chat

import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

class ConnectEventsListener(
    private val activity: ChatActivity
) : EventSourceListener() {
    override fun onOpen(eventSource: EventSource, response: Response) {
        activity.runOnUiThread { activity.setStatus(true) }
    }
    override fun onClosed(eventSource: EventSource) {
        activity.runOnUiThread { activity.setStatus(false) }
        // Both close and failure request a reconnect, and this call runs on the callback thread.
        activity.scheduleReconnect()
    }
    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        activity.runOnUiThread { activity.setStatus(false) }
        activity.scheduleReconnect()
    }
    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        // Payloads that are not JSON are ignored.
        val o = runCatching { JSONObject(data) }.getOrNull() ?: return
        if (o.optString("type") == "ready") { activity.runOnUiThread { activity.setStatus(true) }; return }
        if (o.optString("type") == "presence") {
            val uid = o.optLong("user_id"); val on = o.optBoolean("online"); val ls = o.optLong("last_seen")
            activity.runOnUiThread {
                activity.presence[uid] = on to ls
                if (activity.dmPeer?.id == uid) activity.applyDmTitle()
            }
            return
        }
        val mo = o.optJSONObject("message") ?: return
        val msg = runCatching { Api.parseMessage(mo) }.getOrNull() ?: return
        activity.runOnUiThread {
            if (activity.current?.id == msg.roomId) activity.adapter.upsert(msg)
            else if (!msg.deleted) { activity.unread[msg.roomId] = (activity.unread[msg.roomId] ?: 0) + 1; activity.renderTabs() }
        }
    }
}
