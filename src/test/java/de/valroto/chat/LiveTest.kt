/*
 * Robolectric tests of attachments, live events, the update check, the notification service and
 * the boot start, run against the stub server from StubTest. Files for upload are written to the
 * cache and shared through the app's FileProvider, the same as a picked file would arrive. Other
 * users act through other(...) clients, so events reach the screen or the service as they would
 * from a second device.
 */
package de.valroto.chat

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveTest : StubTest() {
    /**
     * A valid 8×8 PNG, small enough to upload quickly. Its width is checked again after the
     * full-screen load.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun shared(name: String, bytes: ByteArray): Uri {
        // FileProvider serves only configured folders, so the file goes under cache/files/.
        val f = File(App.ctx.cacheDir, "files/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(App.ctx, "de.valroto.chat.fileprovider", f)
    }

    private fun upload(name: String, mime: String, bytes: ByteArray) =
        runBlocking { Api.upload(1, "", null, listOf(Api.UploadFile(name, mime, bytes))) }

    @Test fun attachUploadsThePickedFiles() {
        login()
        val a = chat()
        a.findViewById<Button>(R.id.attachBtn).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two items in clipData make the result look like a multiple pick.
        val clip = ClipData.newRawUri("", shared("notiz.txt", "Hallo".toByteArray()))
        clip.addItem(ClipData.Item(shared("bild.png", png())))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Both files end up in one new message, giving 51 rows.
        waitFor { a.adapter.itemCount == 51 }
        val sent = runBlocking { Api.messages(1) }.last()
        assertEquals(listOf("notiz.txt" to "text/plain", "bild.png" to "image/png"), sent.attachments.map { it.filename to it.mime })
        val body = Api.client.newCall(Request.Builder().url("https://files.example/api/attachments/${sent.attachments[0].id}").build()).execute()
        assertEquals("Hallo", body.use { it.body!!.string() })
    }

    @Test fun aFileBubbleOpensTheDownloadedFile() {
        login()
        val m = upload("mein bericht.txt", "text/plain", "Inhalt".toByteArray())
        val a = chat()
        // Android refuses network calls on the main thread.
        var onMain = false
        // Records whether any request goes out on the main thread, for the check below.
        Api.client = Api.client.newBuilder().addInterceptor { onMain = onMain || Looper.myLooper() == Looper.getMainLooper(); it.proceed(it.request()) }.build()
        a.row(m.id).bubble.performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertFalse(onMain)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The space in the file name comes out as an underscore in the opened file's URI.
        assertTrue(view.data.toString().endsWith("/mein_bericht.txt"))
        assertEquals("Inhalt", a.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test fun anImageShowsInItsRowAndFullScreen() {
        login()
        val m = upload("foto.png", "image/png", png())
        val a = chat()
        val image = a.row(m.id).image
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap != null }
        // A row recycled from another message shows the loaded image too.
        val other = a.adapter.onCreateViewHolder(a.list, 0).also { a.adapter.onBindViewHolder(it, 0); a.adapter.onBindViewHolder(it, a.adapter.indexOfId(m.id)) }
        assertNotNull((other.image.drawable as? BitmapDrawable)?.bitmap)
        image.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(m.attachments[0].id, open.getLongExtra("attachment_id", 0))
        val full = Robolectric.buildActivity(ImageActivity::class.java, open).setup().get()
        val shown = full.findViewById<ImageView>(R.id.image)
        // The full-screen view shows the same 8 px wide image.
        waitFor { (shown.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
    }

    @Test fun liveEventsUpdateTheRoomUnreadTabsAndStatus() {
        login()
        val a = chat()
        // The status reads "verbunden" once the event stream is open.
        waitFor { a.text(R.id.statusText) == "verbunden" }
        val ben = other("ben")
        ben.send(1, "Neu von Ben")
        waitFor { a.adapter.itemCount == 51 }
        ben.send(2, "Drüben")
        // A message in a room that isn't open counts as unread on its tab instead of adding a row.
        waitFor { (a.findViewById<LinearLayout>(R.id.tabs).getChildAt(1) as TextView).text.toString() == "Random (1)" }
        server.stop()
        // With the server gone the stream fails, and the status shows "getrennt".
        waitFor { a.text(R.id.statusText) == "getrennt" }
    }

    @Test fun updateCheckOffersANewVersionAtStartOrSaysCurrent() {
        // The stub server reports this version while the property is set. The finally block clears
        // it, so the later check sees the current version "0.110a".
        System.setProperty("stub.version", "0.111")
        try {
            login()
            chat()
            waitFor { latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Neue Version 0.111" }
        } finally {
            System.clearProperty("stub.version")
        }
        val a = chat()
        a.findViewById<Button>(R.id.menuBtn).performClick()
        latestDialog().pick("Nach Updates suchen")
        waitFor { ShadowToast.getTextOfLatestToast() == "Aktuell (0.110a)" }
    }

    @Test fun serviceNotifiesMessagesFromOthersWhileInTheBackground() {
        login()
        val service = Robolectric.buildService(ChatService::class.java).create().get()
        assertEquals("Verbunden", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val ben = other("ben")
        // Waits until the service's stream shows as online, so ben's messages cannot arrive before
        // it is connected.
        waitFor { ben.newCall(Request.Builder().url("$url/api/dms").build()).execute().use { it.body!!.string() }.contains("\"online\":true") }
        // My own message must not notify.
        runBlocking { Api.send(1, "Von mir", null) }
        App.foreground = true
        ben.send(1, "Schon gesehen")
        Thread.sleep(300)
        // "Schon gesehen" arrives while App.foreground is set and is held back, and the pause lets
        // it arrive before the flag is cleared.
        App.foreground = false
        ben.send(1, "Hallo Anna")
        val posted = shadowOf(App.ctx.getSystemService(NotificationManager::class.java))
        fun texts() = posted.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) }
        waitFor { "Ben: Hallo Anna" in texts() }
        // Apart from the ongoing "Verbunden" notification, only the message sent while in the
        // background was posted.
        assertEquals(listOf("Ben: Hallo Anna"), texts().filter { !it.endsWith("Verbunden") })
    }

    @Test fun bootStartsTheServiceOnlyWithAStoredSession() {
        val app = App.ctx as Application
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor { true }
        // Without a stored session, the boot broadcast starts no service.
        assertNull(shadowOf(app).nextStartedService)
        login()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
