/*
 * Stand-in for the real chat server, which can't be had here: a small in-memory server written from
 * Api.kt's calls and parsers. Cookie session "sid" (every call but login needs it), rooms, direct
 * messages, paging, search, edit, delete, reactions, multipart upload, attachment download, the
 * event stream /api/events and /api/app/version, which reports the system property "stub.version"
 * (0.110a when unset). Seeded users: anna/anna123 (admin), ben/ben123, clara/clara123.
 * Start: main(port), default 8080.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(port: Int = 0) {
    private class User(val id: Long, val username: String, val displayName: String, val password: String, val admin: Boolean)
    private class Room(val id: Long, val name: String, val kind: String, val adminWrite: Boolean, val members: List<Long> = emptyList())
    private class File(val id: Long, val filename: String, val mime: String, val bytes: ByteArray)
    private class Message(val id: Long, val room: Room, val user: User, var body: String, val replyTo: Message?, val files: List<File>) {
        val createdAt = System.currentTimeMillis()
        var editedAt: Long? = null
        var deleted = false
        val reactions = mutableListOf<Pair<Long, String>>()
    }
    private class Part(val name: String, val filename: String?, val mime: String, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Listener(val user: User, val out: OutputStream)

    private val users = listOf(
        User(1, "anna", "Anna", "anna123", true), User(2, "ben", "Ben", "ben123", false),
        User(3, "clara", "Clara", "clara123", false),
    )
    private val rooms = mutableListOf(
        Room(1, "Allgemein", "room", false), Room(2, "Random", "room", false),
        Room(3, "Ankündigungen", "room", true), Room(4, "Anna & Ben", "dm", false, listOf(1, 2)),
    )
    private val messages = mutableListOf<Message>()
    private val files = mutableListOf<File>()
    private val sessions = ConcurrentHashMap<String, User>()
    private val listeners = mutableListOf<Listener>()
    private val lastSeen = mutableMapOf<Long, Long>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = http.address.port

    init {
        for (i in 1..60) post(rooms[0], users[i % 3], "Nachricht $i", null, emptyList())
        post(rooms[1], users[2], "Hallo zusammen", null, emptyList())
        post(rooms[2], users[0], "Willkommen!", null, emptyList())
        post(rooms[3], users[1], "Hi Anna, hast du kurz Zeit?", null, emptyList())
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestURI.path == "/api/events") return events(ex, me(ex))
            when (val out = synchronized(this) { route(ex, ex.requestMethod, ex.requestURI.path) }) {
                is File -> reply(ex, 200, out.mime, out.bytes)
                else -> reply(ex, 200, "application/json", out.toString().toByteArray())
            }
        } catch (e: Exception) {
            val code = (e as? Fail)?.code ?: 500
            reply(ex, code, "application/json", JSONObject().put("error", e.message ?: "Fehler").toString().toByteArray())
        }
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sid(ex: HttpExchange) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.substringAfter('=')

    private fun me(ex: HttpExchange) = sid(ex)?.let { sessions[it] } ?: throw Fail(401, "Nicht angemeldet")

    private fun route(ex: HttpExchange, method: String, path: String): Any {
        if (method == "POST" && path == "/api/login") {
            val o = body(ex)
            val name = o.optString("username"); val password = o.optString("password")
            if (name.isBlank() || password.isEmpty()) throw Fail(400, "Benutzername und Passwort angeben")
            val u = users.firstOrNull { it.username == name && it.password == password }
                ?: throw Fail(401, "Benutzername oder Passwort falsch")
            val sid = UUID.randomUUID().toString()
            sessions[sid] = u
            ex.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/; HttpOnly")
            return JSONObject().put("user", json(u))
        }
        val me = me(ex)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val msg = Regex("/api/messages/(\\d+)(/reactions)?").matchEntire(path)?.let { m ->
            messages.firstOrNull { it.id == m.groupValues[1].toLong() && visible(it.room, me) }
                ?: throw Fail(404, "Nachricht nicht gefunden")
        }
        return when {
            method == "POST" && path == "/api/logout" -> {
                sessions.remove(sid(ex))
                ex.responseHeaders.add("Set-Cookie", "sid=; Path=/; Max-Age=0")
                JSONObject()
            }
            path == "/api/me" -> JSONObject().put("user", json(me))
            path == "/api/rooms" -> JSONObject().put("rooms", JSONArray(rooms.filter { it.kind == "room" }.map { json(it) }))
            path == "/api/users" -> JSONObject().put("users", JSONArray(users.map { json(it) }))
            method == "GET" && path == "/api/dms" -> JSONObject().put("conversations", JSONArray(
                rooms.filter { me.id in it.members }.map { conversation(it, me) }))
            method == "POST" && path == "/api/dms" -> {
                val userId = body(ex).optLong("user_id")
                val other = users.firstOrNull { it.id == userId && it != me }
                    ?: throw Fail(404, "Benutzer nicht gefunden")
                val room = rooms.firstOrNull { it.members.toSet() == setOf(me.id, other.id) }
                    ?: Room(rooms.size + 1L, "${me.displayName} & ${other.displayName}", "dm", false, listOf(me.id, other.id)).also { rooms += it }
                JSONObject().put("user", json(other)).put("room", json(room))
            }
            method == "GET" && path == "/api/messages" -> {
                val room = room(query["room"], me)
                val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
                val page = messages.filter { it.room == room && it.id < before }.takeLast(query["limit"]?.toIntOrNull() ?: 50)
                JSONObject().put("messages", JSONArray(page.map { json(it) }))
            }
            method == "POST" && path == "/api/messages" -> {
                val o = body(ex)
                val text = o.optString("body").trim()
                if (text.isEmpty()) throw Fail(400, "Nachricht ist leer")
                JSONObject().put("message", json(post(room(o.opt("room_id"), me), me, text, replyTo(o.optLong("reply_to_id")), emptyList())))
            }
            method == "POST" && path == "/api/messages/upload" -> {
                val parts = parts(ex)
                fun field(name: String) = parts.firstOrNull { it.name == name && it.filename == null }?.text
                val uploads = parts.filter { it.name == "files" && it.filename != null }
                    .map { File(files.size + 1L, it.filename!!, it.mime, it.bytes).also { f -> files += f } }
                if (uploads.isEmpty()) throw Fail(400, "Keine Dateien")
                val room = room(field("room_id"), me)
                JSONObject().put("message", json(post(room, me, field("body").orEmpty().trim(), replyTo(field("reply_to_id")?.toLongOrNull() ?: 0), uploads)))
            }
            msg != null && method == "POST" && path.endsWith("/reactions") -> {
                if (msg.deleted) throw Fail(400, "Nachricht gelöscht")
                val reaction = me.id to body(ex).optString("emoji")
                if (!msg.reactions.remove(reaction)) msg.reactions += reaction
                changed(msg)
            }
            msg != null && (method == "PATCH" || method == "DELETE") -> {
                if (msg.user != me) throw Fail(403, "Nur eigene Nachrichten")
                if (msg.deleted) throw Fail(400, "Nachricht gelöscht")
                if (method == "DELETE") { msg.deleted = true; msg.body = "" } else {
                    msg.body = body(ex).optString("body").trim().ifEmpty { throw Fail(400, "Nachricht ist leer") }
                    msg.editedAt = System.currentTimeMillis()
                }
                changed(msg)
            }
            method == "GET" && path == "/api/search" -> {
                val room = room(query["room"], me)
                val q = query["q"].orEmpty()
                JSONObject().put("messages", JSONArray(messages.filter {
                    it.room == room && !it.deleted && q.isNotBlank() && it.body.contains(q, ignoreCase = true)
                }.map { json(it) }))
            }
            path == "/api/app/version" -> JSONObject().put("version", System.getProperty("stub.version", "0.110a"))
            method == "GET" && path.startsWith("/api/attachments/") ->
                files.firstOrNull { it.id == path.substringAfterLast('/').toLongOrNull() } ?: throw Fail(404, "Datei nicht gefunden")
            else -> throw Fail(404, "Nicht gefunden")
        }
    }

    private fun body(ex: HttpExchange) = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8).ifBlank { "{}" })

    /** multipart/form-data, read byte for byte through ISO-8859-1. */
    private fun parts(ex: HttpExchange): List<Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
        val text = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).dropLast(1).map { raw ->
            val head = raw.substringBefore("\r\n\r\n")
            fun header(re: String) = Regex(re, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            Part(
                header("; name=\"([^\"]*)\"").orEmpty(),
                header("filename=\"([^\"]*)\"")?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) },
                header("Content-Type: *([^\\s;]+)") ?: "application/octet-stream",
                raw.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    private fun visible(room: Room, me: User) = room.kind == "room" || me.id in room.members

    private fun room(id: Any?, me: User) = rooms.firstOrNull { it.id == id?.toString()?.toLongOrNull() && visible(it, me) }
        ?: throw Fail(404, "Raum nicht gefunden")

    private fun replyTo(id: Long) = if (id > 0) messages.firstOrNull { it.id == id } ?: throw Fail(404, "Nachricht nicht gefunden") else null

    private fun post(room: Room, user: User, body: String, replyTo: Message?, files: List<File>): Message {
        if (room.adminWrite && !user.admin) throw Fail(403, "Nur Admins dürfen hier schreiben")
        val m = Message(messages.size + 1L, room, user, body, replyTo, files)
        messages += m
        push(JSONObject().put("type", "message").put("message", json(m)), room)
        return m
    }

    private fun changed(m: Message): JSONObject {
        push(JSONObject().put("type", "message_updated").put("message", json(m)), m.room)
        return JSONObject().put("message", json(m))
    }

    private fun conversation(room: Room, me: User): JSONObject {
        val other = users.first { it.id in room.members && it != me }
        val last = messages.lastOrNull { it.room == room }
        return JSONObject().put("room_id", room.id).put("user", json(other))
            .put("online", listeners.any { it.user == other }).put("last_seen", lastSeen[other.id] ?: 0)
            .apply { last?.let { put("last", JSONObject().put("body", it.body).put("deleted", it.deleted).put("created_at", it.createdAt)) } }
    }

    // ── Event stream ─────────────────────────────────────────────────────
    private fun events(ex: HttpExchange, me: User) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val l = Listener(me, ex.responseBody)
        synchronized(this) {
            send(l, JSONObject().put("type", "ready"))
            val first = listeners.none { it.user == me }
            listeners += l
            if (first) presence(me, true)
        }
        // A comment line every second finds a closed connection.
        while (synchronized(this) { l in listeners && send(l, null) }) Thread.sleep(1000)
        synchronized(this) {
            listeners -= l
            if (listeners.none { it.user == me }) { lastSeen[me.id] = System.currentTimeMillis(); presence(me, false) }
        }
        runCatching { ex.close() }
    }

    private fun presence(u: User, online: Boolean) = push(JSONObject().put("type", "presence").put("user_id", u.id)
        .put("online", online).put("last_seen", lastSeen[u.id] ?: 0), null)

    /** To everyone who may see the room (all, for null); a listener whose write fails is dropped. */
    private fun push(event: JSONObject, room: Room?) {
        listeners.filter { room == null || visible(room, it.user) }.filterNot { send(it, event) }.forEach { listeners -= it }
    }

    private fun send(l: Listener, event: JSONObject?) = runCatching {
        l.out.write((if (event == null) ":\n\n" else "data: $event\n\n").toByteArray())
        l.out.flush()
    }.isSuccess

    private fun json(u: User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("display_name", u.displayName).put("is_admin", u.admin)

    private fun json(r: Room) = JSONObject().put("id", r.id).put("name", r.name).put("kind", r.kind).put("admin_write", r.adminWrite)

    private fun json(m: Message): JSONObject = JSONObject().put("id", m.id).put("room_id", m.room.id).put("body", m.body)
        .put("created_at", m.createdAt).put("edited_at", m.editedAt ?: JSONObject.NULL).put("deleted", m.deleted)
        .put("user", json(m.user))
        .put("reactions", JSONArray(m.reactions.map { JSONObject().put("user_id", it.first).put("emoji", it.second) }))
        .put("attachments", JSONArray(m.files.map {
            JSONObject().put("id", it.id).put("filename", it.filename).put("mime", it.mime).put("image", it.mime.startsWith("image/"))
        }))
        .apply {
            m.replyTo?.let { put("reply_to", JSONObject().put("id", it.id).put("display_name", it.user.displayName).put("body", it.body).put("deleted", it.deleted)) }
        }
}

fun main(args: Array<String>) {
    val server = ChatServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Chat-Server läuft auf http://127.0.0.1:${server.port}")
}
