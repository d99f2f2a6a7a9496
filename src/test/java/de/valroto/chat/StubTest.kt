/*
 * Test harness: a fresh stubs/ChatServer per test with Api's client pointed at it, sign-ins, and
 * waits that run the main looper while the calls finish on their threads.
 */
package de.valroto.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ChatServer

abstract class StubTest {
    lateinit var server: ChatServer
    val url get() = "http://127.0.0.1:${server.port}"

    @Before fun startServer() {
        server = ChatServer()
        pointApiAt(url)
        App.foreground = false
        // FileProvider keeps its roots per process, and each test has a cache dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopServer() = server.stop()

    fun login(user: String = "anna") =
        runBlocking { Api.login(user, user + "123") }.also { Session.meId = it.id; Session.meName = it.displayName }

    /** Signed in as another user, for what the others do. */
    fun other(user: String): OkHttpClient {
        val plain = OkHttpClient()
        val cookie = plain.newCall(post("/api/login", JSONObject().put("username", user).put("password", user + "123"))).execute()
            .use { it.header("Set-Cookie")!!.substringBefore(';') }
        return plain.newBuilder().addInterceptor { it.proceed(it.request().newBuilder().header("Cookie", cookie).build()) }.build()
    }

    fun post(path: String, body: JSONObject) = Request.Builder().url(url + path).post(body.toString().toRequestBody()).build()

    fun OkHttpClient.send(roomId: Long, body: String) =
        newCall(post("/api/messages", JSONObject().put("room_id", roomId).put("body", body))).execute().close()

    fun chat(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        .also { a -> waitFor { a.adapter.itemCount > 0 } }
}

/** The setting that points Api's client at a server: each request's scheme, host and port. */
fun pointApiAt(server: String) {
    val target = server.toHttpUrl()
    Api.client = Api.client.newBuilder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
}

fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (what()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.pick(label: String) {
    val i = (0 until listView.count).first { listView.adapter.getItem(it).toString().startsWith(label) }
    listView.performItemClick(null, i, 0L)
}

/** The row of a message, scrolled into view. */
fun ChatActivity.row(id: Long): MessageAdapter.Holder {
    list.scrollToPosition(adapter.indexOfId(id))
    waitFor { list.findViewHolderForAdapterPosition(adapter.indexOfId(id)) != null }
    return list.findViewHolderForAdapterPosition(adapter.indexOfId(id)) as MessageAdapter.Holder
}

fun ChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The views below this one, itself first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
