/*
 * Wraps the chat server's REST endpoints as suspend functions that return parsed model objects,
 * plus one long-lived server-sent-events stream. init must run before any other member, because it
 * builds the cookie store and OkHttpClient that every request, the upload and the event stream
 * share, so cookies the server sets are sent back on later calls. Plain JSON requests go through
 * call, which turns non-success replies into ApiException. upload repeats that handling for
 * multipart bodies. The private user and room parsers and parseMessage map server JSON onto User,
 * Room, Dm and Msg.
 */
package de.valroto.chat

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/** Dünner HTTP-Client gegen die Fox-Chat-REST-API mit Cookie-Session. Die Netzwerkaufrufe
 *  laufen selbst auf Dispatchers.IO. */
object Api {
    const val BASE = "https://messenger.example"

    /**
     * Reading either lateinit property before init has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cookies: CookieStore
    lateinit var client: OkHttpClient

    fun init(ctx: Context) {
        cookies = CookieStore(ctx)
        client = OkHttpClient.Builder().cookieJar(cookies).build()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs the blocking OkHttp execute on the IO dispatcher, so callers may invoke it from the
     * main thread.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val reqBody = when {
                body != null -> body.toString().toRequestBody(JSON)
                // OkHttp rejects a null body for methods such as POST and PATCH, and rejects any
                // body for GET. A bodiless POST like logout therefore sends an empty, untyped
                // body, while GET sends none.
                method != "GET" -> ByteArray(0).toRequestBody(null)
                else -> null
            }
            val req = Request.Builder().url(BASE + path).method(method, reqBody).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A non-JSON error page makes runCatching yield null, and a blank "error"
                    // field is turned into null by ifBlank. For example, a 404 with an HTML body
                    // throws "Fehler 404".
                    val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw ApiException(msg?.ifBlank { null } ?: "Fehler ${resp.code}")
                }
                // An empty success body becomes an empty object, so logout accepts it. Callers
                // that then use getJSONObject on it throw JSONException.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }

    // ── Auth ─────────────────────────────────────────────────────────────
    suspend fun login(username: String, password: String): User =
        call("POST", "/api/login", JSONObject().put("username", username).put("password", password))
            .getJSONObject("user").let(::user)

    suspend fun logout() {
        // A failed logout request is ignored, and the local cookies are cleared regardless, so the
        // client ends up signed out even when offline.
        runCatching { call("POST", "/api/logout") }
        cookies.clear()
    }

    suspend fun me(): User = call("GET", "/api/me").getJSONObject("user").let(::user)

    // ── Daten ────────────────────────────────────────────────────────────
    suspend fun rooms(): List<Room> {
        val arr = call("GET", "/api/rooms").getJSONArray("rooms")
        return (0 until arr.length()).map { room(arr.getJSONObject(it)) }
    }

    suspend fun dms(): List<Dm> {
        val arr = call("GET", "/api/dms").getJSONArray("conversations")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Without a "last" object, lastBody is "" and lastTime is 0. A deleted last message
            // shows the fixed text instead of its body.
            val last = o.optJSONObject("last")
            Dm(
                roomId = o.getLong("room_id"),
                user = user(o.getJSONObject("user")),
                lastBody = last?.let { if (it.optBoolean("deleted")) "gelöscht" else it.optString("body") }.orEmpty(),
                lastTime = last?.optLong("created_at") ?: 0L,
                online = o.optBoolean("online"),
                lastSeen = o.optLong("last_seen"),
            )
        }
    }

    suspend fun users(): List<User> {
        val arr = call("GET", "/api/users").getJSONArray("users")
        return (0 until arr.length()).map { user(arr.getJSONObject(it)) }
    }

    suspend fun createDm(userId: Long): Dm {
        val o = call("POST", "/api/dms", JSONObject().put("user_id", userId))
        val u = user(o.getJSONObject("user"))
        val r = room(o.getJSONObject("room"))
        // Only the id comes from the room. The remaining fields are filled with empty text, time
        // 0, offline and lastSeen 0.
        return Dm(r.id, u, "", 0L, false, 0L)
    }

    suspend fun messages(roomId: Long, before: Long = 0, limit: Int = 50): List<Msg> {
        var path = "/api/messages?room=$roomId&limit=$limit"
        // The cursor is added only when it is positive. For example, messages(7) requests
        // "/api/messages?room=7&limit=50".
        if (before > 0) path += "&before=$before"
        val arr = call("GET", path).getJSONArray("messages")
        return (0 until arr.length()).map { parseMessage(arr.getJSONObject(it)) }
    }

    // ── Senden ───────────────────────────────────────────────────────────
    suspend fun send(roomId: Long, body: String, replyTo: Long?): Msg {
        val o = JSONObject().put("room_id", roomId).put("body", body)
        if (replyTo != null) o.put("reply_to_id", replyTo)
        return parseMessage(call("POST", "/api/messages", o).getJSONObject("message"))
    }

    data class UploadFile(val name: String, val mime: String, val bytes: ByteArray)

    suspend fun upload(roomId: Long, body: String, replyTo: Long?, files: List<UploadFile>): Msg =
        withContext(Dispatchers.IO) {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("room_id", roomId.toString())
            /**
             * Unlike send, a blank text is left out of the form entirely, so an upload can carry
             * files alone.
             */
            if (body.isNotBlank()) mb.addFormDataPart("body", body)
            if (replyTo != null) mb.addFormDataPart("reply_to_id", replyTo.toString())
            for (f in files) {
                mb.addFormDataPart(
                    "files", f.name,
                    f.bytes.toRequestBody(f.mime.ifBlank { "application/octet-stream" }.toMediaType()),
                )
            }
            val req = Request.Builder().url("$BASE/api/messages/upload").post(mb.build()).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    // This fallback text omits the status code, unlike the one in call.
                    throw ApiException(msg?.ifBlank { null } ?: "Upload fehlgeschlagen")
                }
                // There is no blank check here, so an empty success body throws JSONException.
                parseMessage(JSONObject(text).getJSONObject("message"))
            }
        }

    suspend fun edit(id: Long, body: String): Msg =
        parseMessage(call("PATCH", "/api/messages/$id", JSONObject().put("body", body)).getJSONObject("message"))

    suspend fun delete(id: Long): Msg =
        parseMessage(call("DELETE", "/api/messages/$id").getJSONObject("message"))

    suspend fun react(id: Long, emoji: String): Msg =
        parseMessage(call("POST", "/api/messages/$id/reactions", JSONObject().put("emoji", emoji)).getJSONObject("message"))

    suspend fun search(roomId: Long, q: String): List<Msg> {
        // URLEncoder applies form encoding, so "hi du" is sent as "hi+du" and "ä" as "%C3%A4".
        val arr = call("GET", "/api/search?room=$roomId&q=${URLEncoder.encode(q, "UTF-8")}").getJSONArray("messages")
        return (0 until arr.length()).map { parseMessage(arr.getJSONObject(it)) }
    }

    suspend fun appVersion(): String = call("GET", "/api/app/version").optString("version")

    // ── SSE-Echtzeit ─────────────────────────────────────────────────────
    fun events(listener: EventSourceListener): EventSource {
        val req = Request.Builder().url("$BASE/api/events").build()
        // A read timeout of 0 disables the timeout, so an idle stream between events is not cut
        // off. newBuilder keeps the shared cookie jar, so the session cookie is sent.
        val sseClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        // Cancelling the returned EventSource closes the stream. Events and failures arrive on the
        // given listener.
        return EventSources.createFactory(sseClient).newEventSource(req, listener)
    }

    // ── Parsing ──────────────────────────────────────────────────────────
    private fun user(o: JSONObject) = User(
        o.getLong("id"), o.getString("username"),
        o.optString("display_name", o.getString("username")),
        o.optBoolean("is_admin"),
    )

    /**
     * A missing "kind" defaults to "room", and a missing "admin_write" defaults to false.
     */
    private fun room(o: JSONObject) = Room(
        o.getLong("id"), o.getString("name"), o.optString("kind", "room"),
        o.optBoolean("admin_write"),
    )

    /**
     * Any missing required field ("user", "id", "room_id", "created_at", or a reaction's or
     * attachment's id) throws JSONException for the whole message.
     */
    fun parseMessage(o: JSONObject): Msg {
        val u = o.getJSONObject("user")
        val reply = o.optJSONObject("reply_to")
        // quote stays null when the message has no "reply_to" object.
        val quote = reply?.let {
            Quote(it.getLong("id"), it.optString("display_name"), it.optString("body"), it.optBoolean("deleted"))
        }
        val reactions = mutableListOf<Reaction>()
        // Absent "reactions" or "attachments" arrays give empty lists rather than null.
        val ra = o.optJSONArray("reactions") ?: JSONArray()
        for (i in 0 until ra.length()) {
            val r = ra.getJSONObject(i)
            reactions.add(Reaction(r.getLong("user_id"), r.getString("emoji")))
        }
        val atts = mutableListOf<Attachment>()
        val aa = o.optJSONArray("attachments") ?: JSONArray()
        for (i in 0 until aa.length()) {
            val a = aa.getJSONObject(i)
            atts.add(Attachment(a.getLong("id"), a.optString("filename"), a.optString("mime"), a.optBoolean("image")))
        }
        // edited is true only when "edited_at" exists and is not JSON null. The sender's display
        // name falls back to the username, and getString("username") is evaluated even when
        // "display_name" is present.
        return Msg(
            id = o.getLong("id"),
            roomId = o.getLong("room_id"),
            body = o.optString("body"),
            createdAt = o.getLong("created_at"),
            edited = o.has("edited_at") && !o.isNull("edited_at"),
            deleted = o.optBoolean("deleted"),
            userId = u.getLong("id"),
            userName = u.optString("display_name", u.getString("username")),
            reply = quote,
            reactions = reactions,
            attachments = atts,
        )
    }
}
