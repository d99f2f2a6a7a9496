/*
 * Robolectric tests of the chat screen against the stub server that StubTest provides, each
 * signing in first with login() and opening the screen with chat(). They drive the UI as a user
 * would, through clicks, long presses and dialog picks, and check the result both on screen and on
 * the server through Api. waitFor pumps until a condition holds, because the screen's calls finish
 * asynchronously.
 */
package de.valroto.chat

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest : StubTest() {
    /**
     * Labels of the tab strip in order, without the first view that all() yields.
     */
    private fun ChatActivity.tabs() = findViewById<LinearLayout>(R.id.tabs).all().drop(1).map { (it as TextView).text.toString() }
    /**
     * Types into the composer and presses send, the same as a user would.
     */
    private fun ChatActivity.send(text: String) { input.setText(text); findViewById<Button>(R.id.sendBtn).performClick() }
    /**
     * Reads the newest message of a room straight from the server, so checks see what was stored,
     * not what the screen shows.
     */
    private fun lastSent(room: Long = 1) = runBlocking { Api.messages(room) }.last()

    /** Waits for a dialog other than the one shown before. */
    private fun nextDialog(before: Any?): androidx.appcompat.app.AlertDialog {
        // The same dialog counts as not yet replaced, so a stale menu cannot pass for the next
        // one.
        waitFor { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } }
        return latestDialog()
    }

    @Test fun layoutsInflateThroughTheCommittedIds() {
        val ctx = ContextThemeWrapper(App.ctx, R.style.Theme_FoxChat)
        // Each layout paired with one id it must contain. The layouts are inflated under the app's
        // theme.
        for ((layout, id) in listOf(R.layout.activity_login to R.id.loginBtn, R.layout.activity_chat to R.id.messages,
                R.layout.item_message to R.id.bubbleMenu, R.layout.activity_image to R.id.image)) {
            assertNotNull(LayoutInflater.from(ctx).inflate(layout, null).findViewById(id))
        }
    }

    @Test fun roomsAsTabsOpenTheFirstAndSwitch() {
        login()
        val a = chat()
        // The stub server has three rooms. The first opens on its own with a full page of 50
        // messages.
        assertEquals(listOf("Allgemein", "Random", "Ankündigungen"), a.tabs())
        assertEquals("Allgemein", a.text(R.id.titleView))
        assertEquals(50, a.adapter.itemCount)
        a.findViewById<LinearLayout>(R.id.tabs).getChildAt(1).performClick()
        // Child 1 is the second tab, and its room holds one message.
        waitFor { a.adapter.itemCount == 1 }
        assertEquals("Random", a.text(R.id.titleView))
        assertEquals(2L, a.current!!.id)
    }

    @Test fun reachingTheTopLoadsOlderPagesWhileThereAreMore() {
        login()
        val a = chat()
        a.list.scrollToPosition(0)
        // Scrolling to the top loads the remaining 10 older messages. That page is short, so
        // hasMore goes false, and id 1 is now the oldest.
        waitFor { a.adapter.itemCount == 60 }
        assertFalse(a.hasMore)
        assertEquals(1L, a.adapter.oldestId())

        val b = chat()
        // With hasMore cleared, reaching the top must load nothing.
        b.hasMore = false
        b.list.scrollToPosition(0)
        // The pause gives a wrongly started load time to finish before the count is checked.
        Thread.sleep(300); waitFor { true }
        assertEquals(50, b.adapter.itemCount)
    }

    @Test fun sendAndReplyFromTheMenu() {
        login()
        val a = chat()
        val replyBar = a.findViewById<View>(R.id.replyBar)
        a.row(60).itemView.performLongClick()
        latestDialog().pick("Antworten")
        a.findViewById<Button>(R.id.replyCancel).performClick()
        // Cancelling the reply bar leaves no reply pending.
        assertNull(a.replyTo)
        assertEquals(View.GONE, replyBar.visibility)

        a.row(60).itemView.performLongClick()
        latestDialog().pick("Antworten")
        assertEquals(View.VISIBLE, replyBar.visibility)
        a.send("Genau")
        waitFor { replyBar.visibility == View.GONE }
        // The reply bar closes once the send is done, and the stored message refers to message 60.
        assertEquals(60L, lastSent().reply!!.id)

        a.send("Hallo")
        // 50 loaded plus the reply plus this one gives 52. The reply mode ended with the first
        // send, so this message has no reply.
        waitFor { a.adapter.itemCount == 52 }
        assertEquals("Hallo", lastSent().body)
        assertNull(lastSent().reply)
    }

    @Test fun failedSendPutsTheTextBack() {
        login("ben")
        val a = chat()
        // The third tab is the announcement room, where ben may not write.
        a.findViewById<LinearLayout>(R.id.tabs).getChildAt(2).performClick()
        waitFor { a.current!!.id == 3L && a.adapter.itemCount == 1 }
        a.send("Darf ich?")
        // The send failed, so the text comes back into the field, and the server's refusal shows
        // as a toast.
        waitFor { a.input.text.isNotEmpty() }
        assertEquals("Darf ich?", a.input.text.toString())
        assertEquals("Nur Admins dürfen hier schreiben", ShadowToast.getTextOfLatestToast())
    }

    @Test fun editOwnMessageReplacesIt() {
        login()
        val mine = runBlocking { Api.send(1, "Tippfehlr", null) }
        val a = chat()
        // The bubble's menu button opens the same menu as a long press.
        a.row(mine.id).bubbleMenu.performClick()
        latestDialog().pick("Bearbeiten")
        assertEquals("Tippfehlr", a.input.text.toString())
        a.send("Tippfehler")
        waitFor { a.row(mine.id).bubble.text.toString() == "Tippfehler" }
        assertTrue(a.row(mine.id).meta.text.endsWith("bearbeitet"))
        // An edit replaces the message where it stands: the count stays at 50 and the newest
        // message on the server keeps its id.
        assertEquals(50, a.adapter.itemCount)
        assertEquals(mine.id, lastSent().id)
    }

    @Test fun deleteOwnMessageAfterConfirming() {
        login()
        val mine = runBlocking { Api.send(1, "Weg damit", null) }
        val a = chat()
        a.row(mine.id).bubbleMenu.performClick()
        val menu = latestDialog()
        menu.pick("Löschen")
        // The first dialog is the menu, and the confirm dialog is the one after it.
        nextDialog(menu).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.row(mine.id).bubble.text.toString() == "Nachricht gelöscht" }
        assertTrue(lastSent().deleted)
    }

    @Test fun reactFromTheMenuAndToggleWithTheChip() {
        login()
        // ben adds a heart to message 60. The second call removes it again, since posting the same
        // reaction toggles it.
        val heart = { other("ben").newCall(post("/api/messages/60/reactions", JSONObject().put("emoji", "❤"))).execute().close() }
        heart()
        val a = chat()
        a.row(60).itemView.performLongClick()
        latestDialog().pick("Reagieren 👍")
        // The row shows two chips after the reaction, and drop(1) skips the first element all()
        // yields before they are read.
        waitFor { a.row(60).reactionsRow.childCount == 2 }
        val (others, chip) = a.row(60).reactionsRow.all().drop(1).map { it as TextView }
        assertEquals(listOf("❤ 1", "👍 1"), listOf(others.text.toString(), chip.text.toString()))
        // Only the emoji that I chose is styled as mine.
        assertEquals(listOf(R.color.text, R.color.accent2).map { a.getColor(it) }, listOf(others.currentTextColor, chip.currentTextColor))
        chip.performClick()
        // Clicking my own chip takes my reaction back, leaving only ben's heart.
        waitFor { a.row(60).reactionsRow.childCount == 1 }
        assertEquals(listOf(2L to "❤"), lastSent().reactions.map { it.userId to it.emoji })
        heart()
        // With ben's heart toggled off too, no reactions are left and the row hides.
        waitFor { a.row(60).reactionsRow.visibility == View.GONE }
        assertTrue(lastSent().reactions.isEmpty())
    }

    @Test fun searchJumpsToAnOlderHitOrSaysThereIsNone() {
        login()
        val a = chat()
        // "xyz" matches nothing and only toasts. "Nachricht 5" finds a message older than the
        // loaded page.
        for (q in listOf("xyz", "Nachricht 5")) {
            a.findViewById<Button>(R.id.searchBtn).performClick()
            val ask = latestDialog()
            ask.window!!.decorView.all().filterIsInstance<EditText>().first().setText(q)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (q == "xyz") { waitFor { ShadowToast.getTextOfLatestToast() == "Keine Treffer" }; continue }
            nextDialog(ask).pick("Clara: Nachricht 5")
        }
        // Message 5 is not among the first 50 loaded, so it appears only once the jump has loaded
        // around it.
        waitFor { a.adapter.indexOfId(5) >= 0 }
        assertNotNull(a.row(5))
    }

    @Test fun aQuoteJumpsToTheQuotedMessage() {
        login()
        val reply = runBlocking { Api.send(1, "Weißt du noch?", 3) }
        val a = chat()
        // Message 3 is older than the loaded page, so the quote has to load it before it can show.
        assertEquals(-1, a.adapter.indexOfId(3))
        a.row(reply.id).quote.performClick()
        waitFor { a.adapter.indexOfId(3) >= 0 }
    }

    @Test fun directMessagesOpenWithPresenceAndStartNew() {
        login()
        val a = chat()
        a.findViewById<Button>(R.id.menuBtn).performClick()
        val menu = latestDialog()
        menu.pick("Direktnachrichten")
        nextDialog(menu).pick("Ben: Hi Anna")
        waitFor { a.current?.id == 4L && a.adapter.itemCount == 1 }
        // Ben has no open stream yet, so the title says offline.
        assertEquals("Ben · offline", a.text(R.id.titleView))
        val ben = EventSources.createFactory(other("ben")).newEventSource(Request.Builder().url("$url/api/events").build(), object : EventSourceListener() {})
        // Ben opening his own event stream makes him online, and the screen's title follows
        // without being reopened.
        waitFor { a.text(R.id.titleView) == "Ben · online" }
        ben.cancel()

        a.findViewById<Button>(R.id.menuBtn).performClick()
        val menu2 = latestDialog()
        menu2.pick("Direktnachrichten")
        val dms = nextDialog(menu2)
        dms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val users = nextDialog(dms)
        // The new-DM list leaves out Anna, the signed-in user.
        assertEquals(listOf("Ben", "Clara"), (0 until users.listView.count).map { users.listView.adapter.getItem(it).toString() })
        users.pick("Clara")
        waitFor { a.text(R.id.titleView) == "Clara · offline" }
        // Starting a DM with Clara opens a new room, id 5 on the stub server.
        assertEquals(5L, a.current!!.id)
    }
}
