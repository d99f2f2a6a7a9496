/*
 * The main screen: rooms as tabs, the open room's messages with older pages loaded at the top, the
 * composer with its reply and edit modes, the message menu, search, direct messages, attachments,
 * the live event stream and the update check. Work runs in coroutines on the main thread, tied to
 * the activity; the coroutine classes and extension functions beside this file do the calls.
 */
package de.valroto.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.sse.EventSource

/**
 * Shows one room at a time and keeps the screen's state in fields that its listeners and the
 * coroutines beside it read and set. onCreate wires the views and the adapter's callbacks, loads
 * the rooms, opens the first one and starts a quiet update check. onStart opens the event stream
 * and onStop closes it, and scheduleReconnect reopens a lost stream only while the screen is
 * started. openRoom and openDm set current, reset the composer and redraw the tabs before the
 * room's messages load. The composer is in reply mode (replyTo) or edit mode (editing), and each
 * menu action clears both before it sets one.
 */
class ChatActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    lateinit var adapter: MessageAdapter
    lateinit var list: RecyclerView
    lateinit var input: EditText
    private lateinit var tabs: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var replyBar: View
    private lateinit var replyText: TextView

    /**
     * Whether the server may hold messages older than the oldest one loaded. It is set from the
     * size of the last older page, and the scroll listener loads nothing while it is false.
     */
    var hasMore = false
    /**
     * The open room, or null until the first room opens. Sending, searching, attaching and quote
     * jumps all do nothing while it is null.
     */
    var current: Room? = null
    var replyTo: Msg? = null
    private var editing: Msg? = null
    /**
     * Set while an older page is being fetched, because onScrolled keeps firing at the top and
     * would otherwise start the same request again.
     */
    private var loadingOlder = false
    private var rooms = listOf<Room>()
    /**
     * Unread count per room id, shown as "Name (n)" in the tabs. openRoom and openDm remove the
     * entry for the room they open.
     */
    val unread = mutableMapOf<Long, Int>()

    /** Online flag and last-seen time per user id, from the DM list and presence events. */
    val presence = mutableMapOf<Long, Pair<Boolean, Long>>()
    /**
     * The peer of the open direct conversation, or null in a normal room. It is what lets
     * applyDmTitle put presence in the title.
     */
    var dmPeer: User? = null
    /** The users last listed in a DM dialog, where openDm finds the peer by name. */
    private var peers = listOf<User>()

    /**
     * The screen's own event stream. It is null while the screen is stopped, and scheduleReconnect
     * reads that to stop reconnecting.
     */
    private var events: EventSource? = null
    /**
     * The pending delayed reconnect. It is kept so that only one runs at a time and onStop can
     * cancel it.
     */
    private var reconnect: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        list = findViewById(R.id.messages)
        input = findViewById(R.id.input)
        tabs = findViewById(R.id.tabs)
        titleView = findViewById(R.id.titleView)
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        replyBar = findViewById(R.id.replyBar)
        replyText = findViewById(R.id.replyText)

        adapter = MessageAdapter(
            Session.meId,
            onLongPress = ::showMessageMenu,
            onReact = { id, emoji -> launch { reactByIdCoroutine(id, emoji) } },
            onQuote = { id -> current?.let { launch { JumpToIdCoroutine(it, id, this@ChatActivity).run() } } },
            onAttachment = { launch { openAttachmentCoroutine(it) } },
        )
        // The library's attr ids don't resolve, so the layout manager is set here, not in the layout.
        val layout = LinearLayoutManager(this).apply { stackFromEnd = true }
        // The list starts at the bottom (stackFromEnd), so the newest message shows first and
        // reaching position 0 means the user has scrolled to the oldest loaded row.
        list.layoutManager = layout
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val room = current ?: return
                // Loads only at the very top, when the server may have more, no load is running
                // and rows exist. adapter.oldestId() needs at least one row.
                if (!hasMore || loadingOlder || adapter.itemCount == 0 || rv.canScrollVertically(-1)) return
                loadingOlder = true
                launch {
                    runCatching { Api.messages(room.id, before = adapter.oldestId()) }
                        .onSuccess { ms ->
                            val before = adapter.itemCount
                            // A page of fewer than 50 is taken as the last. From 50 rows, an older
                            // page of 10 gives 60 rows and clears hasMore, and the scroll below
                            // goes to position 60 − 50 = 10, the row that was at index 0.
                            adapter.prepend(ms); hasMore = ms.size >= 50
                            // The row that was at the top stays there.
                            layout.scrollToPositionWithOffset(adapter.itemCount - before, 0)
                        }
                        .onFailure { toast(it.message ?: "Laden fehlgeschlagen") }
                    // This is reset after success and after failure alike, so a failed page can be
                    // retried by scrolling again.
                    loadingOlder = false
                }
            }
        })

        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            val room = current ?: return@setOnClickListener
            // Blank or whitespace-only text is not sent. The field is cleared before the call, and
            // editing is passed along, so the same button both sends and edits.
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            input.setText("")
            launch { sendText(editing, text, room) }
        }
        findViewById<Button>(R.id.replyCancel).setOnClickListener { clearComposerModes() }
        findViewById<Button>(R.id.attachBtn).setOnClickListener {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // PICK_FILES identifies this pick when onActivityResult receives the result.
            // EXTRA_ALLOW_MULTIPLE lets several files come back at once.
            startActivityForResult(pick, PICK_FILES)
        }
        findViewById<Button>(R.id.searchBtn).setOnClickListener { askSearch() }
        findViewById<Button>(R.id.menuBtn).setOnClickListener { showMenu() }

        launch {
            // openRoom returns Unit, so renderTabs runs only when the room list is empty, leaving
            // an empty tab strip. Otherwise openRoom draws the tabs itself.
            runCatching { Api.rooms() }
                .onSuccess { rooms = it; it.firstOrNull()?.let(::openRoom) ?: renderTabs() }
                .onFailure { toast(it.message ?: "Räume konnten nicht geladen werden") }
        }
        // The menu runs the same check with true. With false at start, the tests expect a dialog
        // only when a newer version exists.
        launch { CheckUpdateCoroutine(false, this@ChatActivity).run() }
    }

    override fun onStart() {
        super.onStart()
        // A stream still open from before is kept, so a stop and start cycle never runs two
        // streams.
        if (events == null) connectEvents()
    }

    override fun onResume() {
        super.onResume()
        // ChatService reads App.foreground to hold back notifications while a chat screen is
        // visible.
        App.foreground = true
    }

    override fun onPause() {
        App.foreground = false
        super.onPause()
    }

    override fun onStop() {
        // events is null first, so the failure that cancel reports schedules no reconnect.
        val e = events
        events = null
        e?.cancel()
        reconnect?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the MainScope, which ends every coroutine launched from this screen, including
        // any pending reconnect.
        cancel()
        super.onDestroy()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun openRoom(room: Room) {
        current = room
        // Clearing the DM peer keeps applyDmTitle from overwriting a normal room's title with
        // presence.
        dmPeer = null
        unread.remove(room.id)
        titleView.text = room.name
        clearComposerModes()
        // The tabs are redrawn so the active background moves to this room and its unread count
        // disappears.
        renderTabs()
        launch { openRoomCoroutine(room) }
    }

    fun renderTabs() {
        tabs.removeAllViews()
        // 12 dp in pixels: at density 2 that is 24 px of padding left and right and 12 px above
        // and below.
        val pad = (12 * resources.displayMetrics.density).toInt()
        for (room in rooms) {
            val n = unread[room.id] ?: 0
            val tab = TextView(this)
            tab.text = if (n > 0) "${room.name} ($n)" else room.name
            tab.setTextColor(ContextCompat.getColor(this, R.color.text))
            tab.setPadding(pad, pad / 2, pad, pad / 2)
            // Only the tab whose id equals current's gets the active background. An open DM's room
            // is not in rooms, so no tab is marked then.
            tab.setBackgroundResource(if (current?.id == room.id) R.drawable.tab_bg_active else R.drawable.tab_bg)
            tab.setOnClickListener { openRoom(room) }
            tabs.addView(tab)
        }
    }

    fun clearComposerModes() {
        // Leaves the composer text as it is. Only the mode and the bar are reset.
        replyTo = null
        editing = null
        replyBar.visibility = View.GONE
    }

    private fun showMessageMenu(m: Msg) {
        // Each action is a label paired with what it does, so the dialog's index i runs
        // actions[i].
        val actions = mutableListOf<Pair<String, () -> Unit>>("Antworten" to {
            clearComposerModes(); replyTo = m
            replyText.text = "Antwort an ${m.userName}: ${m.body}"
            replyBar.visibility = View.VISIBLE
        })
        // A deleted message offers only "Antworten". Each emoji in EMOJI becomes its own menu
        // entry.
        if (!m.deleted) for (emoji in EMOJI) actions += "Reagieren $emoji" to { launch { reactByIdCoroutine(m.id, emoji) } }
        // Only the sender can edit or delete, and never once the message is deleted.
        if (m.userId == Session.meId && !m.deleted) {
            actions += "Bearbeiten" to {
                clearComposerModes(); editing = m
                replyText.text = "Bearbeiten"
                replyBar.visibility = View.VISIBLE
                // The old text goes into the field, and the send button then passes editing with
                // the new text.
                input.setText(m.body)
            }
            actions += "Löschen" to {
                // Deleting needs a second confirm dialog, and only its positive button starts the
                // delete.
                AlertDialog.Builder(this).setMessage("Nachricht löschen?")
                    .setPositiveButton("Löschen") { _, _ -> launch { ConfirmDeleteCoroutine(m, this@ChatActivity).run() } }
                    .setNegativeButton("Abbrechen", null).show()
            }
        }
        AlertDialog.Builder(this).setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }.show()
    }

    private fun showMenu() {
        val items = arrayOf("Direktnachrichten", "Nach Updates suchen", "Abmelden")
        AlertDialog.Builder(this).setItems(items) { _, i ->
            when (i) {
                0 -> showDms()
                1 -> launch { CheckUpdateCoroutine(true, this@ChatActivity).run() }
                else -> launch {
                    // Logging out ends the server session, clears the local session, stops the
                    // notification service, returns to the login screen and closes this one.
                    Api.logout(); Session.clear()
                    stopService(Intent(this@ChatActivity, ChatService::class.java))
                    startActivity(Intent(this@ChatActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }.show()
    }

    private fun askSearch() {
        // The room is taken when the dialog opens, so the search runs in that room even if another
        // room is opened meanwhile.
        val room = current ?: return
        val field = EditText(this)
        AlertDialog.Builder(this).setTitle("Suchen").setView(field)
            .setPositiveButton("Suchen") { _, _ ->
                val q = field.text.toString().trim()
                // An empty or blank query starts no search.
                if (q.isNotEmpty()) launch { searchRoomCoroutine(room, q) }
            }.setNegativeButton("Abbrechen", null).show()
    }

    fun jumpTo(m: Msg) {
        val room = current ?: return
        launch { JumpToCoroutine(room, m, this@ChatActivity).run() }
    }

    private fun showDms() = launch {
        runCatching { Api.dms() }
            .onSuccess { dms ->
                dms.forEach { presence[it.user.id] = it.online to it.lastSeen }
                // openDm looks up the peer among these users by display name.
                peers = dms.map { it.user }
                val labels = dms.map { "${it.user.displayName}${if (it.online) " ●" else ""}: ${it.lastBody}" }
                // The click handlers need the dialog to dismiss it, and they can only run after
                // show() has assigned dlg.
                var dlg: AlertDialog? = null
                dlg = AlertDialog.Builder(this@ChatActivity).setTitle("Direktnachrichten")
                    .setItems(labels.toTypedArray()) { _, i -> dismissAndOpenDm(dlg, dms[i]) }
                    .setPositiveButton("Neu") { _, _ -> dismissAndPickUser(dlg) }
                    .show()
            }
            .onFailure { toast(it.message ?: "Laden fehlgeschlagen") }
    }

    fun pickUser() {
        launch {
            runCatching { Api.users() }
                .onSuccess { all ->
                    val users = all.filter { it.id != Session.meId }
                    peers = users
                    AlertDialog.Builder(this@ChatActivity).setTitle("Neue Direktnachricht")
                        .setItems(users.map { it.displayName }.toTypedArray()) { _, i -> this@ChatActivity.launch { pickUserDmCoroutine(users, i) } }
                        .show()
                }
                .onFailure { toast(it.message ?: "Laden fehlgeschlagen") }
        }
    }

    fun openDm(roomId: Long, name: String) {
        // A local Room made for the DM, kept out of rooms, so the tab strip shows no tab as
        // active.
        current = Room(roomId, name, "dm", false)
        // The first user with that display name, or null if none matches. Then the title stays the
        // plain name.
        dmPeer = peers.firstOrNull { it.displayName == name }
        unread.remove(roomId)
        clearComposerModes()
        renderTabs()
        titleView.text = name
        applyDmTitle()
        // current was just set, so the !! holds.
        launch { openRoomCoroutine(current!!) }
    }

    fun applyDmTitle() {
        val peer = dmPeer ?: return
        // A peer with no presence entry counts as offline, with last seen 0.
        val (online, lastSeen) = presence[peer.id] ?: (false to 0L)
        titleView.text = when {
            online -> "${peer.displayName} · online"
            // A known last-seen time shows as day.month. hour:minute in German style. A time of 0
            // falls through to "offline".
            lastSeen > 0 -> "${peer.displayName} · zuletzt ${SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(lastSeen))}"
            else -> "${peer.displayName} · offline"
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val room = current
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null || room == null) return
        val clip = data.clipData
        // Several picked files come back as clipData and a single one as data. listOfNotNull gives
        // an empty list when neither is set, and then nothing uploads.
        val picked = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        if (picked.isNotEmpty()) launch { uploadFiles(picked, room) }
    }

    fun queryName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Gives null when the provider returns no cursor or no row.
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun setStatus(online: Boolean) {
        statusDot.setBackgroundResource(if (online) R.drawable.dot_green else R.drawable.dot_gray)
        statusText.text = if (online) "verbunden" else "getrennt"
    }

    private fun connectEvents() {
        events = Api.events(ConnectEventsListener(this))
    }

    /** Called from the stream's thread: one reconnect at a time, and none once the screen is stopped. */
    fun scheduleReconnect() = runOnUiThread {
        // Runs on the UI thread so these fields are only touched from one thread. A stopped screen
        // or an active delay makes it return without scheduling.
        if (events == null || reconnect?.isActive == true) return@runOnUiThread
        reconnect = launch {
            delay(3000)
            // This is checked again after the 3 s delay, because onStop may have come in the
            // meantime.
            if (events != null) connectEvents()
        }
    }

    companion object {
        /**
         * The request code that onActivityResult matches to the file pick.
         */
        private const val PICK_FILES = 1
        private val EMOJI = listOf("👍", "❤", "😂")
    }
}
