/*
 * The launcher: signs in with username and password and opens ChatActivity. A stored session is
 * checked with Api.me and skips the form; a failed login shows the server's message in error.
 */
package de.valroto.chat

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val error = findViewById<TextView>(R.id.error)
        val loginBtn = findViewById<Button>(R.id.loginBtn)
        loginBtn.setOnClickListener {
            error.text = ""
            loginBtn.isEnabled = false
            launch {
                // Empty fields go to the server too, which answers with the message to show.
                runCatching { Api.login(username.text.toString().trim(), password.text.toString()) }
                    .onSuccess { Session.meId = it.id; Session.meName = it.displayName; openChat() }
                    .onFailure { error.text = it.message ?: "Anmeldung fehlgeschlagen" }
                loginBtn.isEnabled = true
            }
        }
        // Without stored cookies Api.me fails too, and the form stays.
        if (Session.meId > 0) launch { runCatching { Api.me() }.onSuccess { openChat() } }
    }

    private fun openChat() {
        startActivity(Intent(this, ChatActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
