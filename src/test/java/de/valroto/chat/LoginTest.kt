/*
 * Robolectric tests of signing in and out against the test server that StubTest starts for each
 * test. The form helper types a username and password into LoginActivity and clicks the button.
 * The tests then idle the main looper with waitFor until the network result arrives, and check
 * which activity was started, the text in the error view and the values left in Session. A stored
 * session opens ChatActivity without the form, while a Session id the server does not back leaves
 * the form open.
 */
package de.valroto.chat

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : StubTest() {
    private fun form(user: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText(password)
        a.findViewById<Button>(R.id.loginBtn).performClick()
        return a
    }

    @Test fun logInOpensChat() {
        val a = form("ben", "ben123")
        // peek leaves the started intent queued, so the assertion below can still take it with
        // nextStartedActivity.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // 2 and "Ben" are the id and display name that the test server seeds for ben.
        assertEquals(2L, Session.meId)
        assertEquals("Ben", Session.meName)
    }

    @Test fun failedLogInShowsTheMessageAndStays() {
        // Covers a wrong password and an empty one, each paired with the error text expected for
        // that case.
        for ((password, message) in listOf("falsch" to "Benutzername oder Passwort falsch", "" to "Benutzername und Passwort angeben")) {
            val a = form("ben", password)
            val error = a.findViewById<TextView>(R.id.error)
            waitFor { error.text.isNotEmpty() }
            assertEquals(message, error.text.toString())
            assertNull(shadowOf(a).nextStartedActivity)
            assertEquals(0L, Session.meId)
        }
    }

    @Test fun storedSessionSkipsTheFormAfterARestart() {
        login()
        Api.init(App.ctx) // a new process: the cookies come back from the prefs
        pointApiAt(url)
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun sessionTheServerRefusesShowsTheForm() {
        Session.meId = 1
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // waitFor { true } idles the main looper once for 20 ms, so whatever the session check
        // posted back during the sleep runs before the asserts.
        Thread.sleep(300)
        waitFor { true }
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(!a.isFinishing)
    }

    @Test fun logOutFromTheMenu() {
        login()
        val a = chat()
        a.findViewById<Button>(R.id.menuBtn).performClick()
        latestDialog().pick("Abmelden")
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals(0L, Session.meId)
        assertTrue(App.ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE).getStringSet("cookies", null)!!.isEmpty())
        // Once the session is dropped, a later call for the current user has to fail.
        assertTrue(runCatching { runBlocking { Api.me() } }.isFailure)
    }
}
