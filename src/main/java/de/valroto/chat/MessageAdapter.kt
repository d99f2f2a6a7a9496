/*
 * Holds chat messages in memory and binds each one to a row that shows the sender, the reply
 * quote, the text or an attachment label, the first image, the time and reaction chips grouped by
 * emoji. Callers feed it with submit to replace everything, upsert for one message, prepend for
 * older pages and merge for newer ones. Upsert, prepend and merge re-sort by id whenever more than
 * one message is held, but submit keeps the caller's order. Every change that reaches the list
 * ends in a full notifyDataSetChanged. Row actions go out through the constructor callbacks,
 * except an image tap, which starts ImageActivity itself.
 */
package de.valroto.chat

import android.content.Intent
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * meId is compared with each message's userId to decide alignment, bubble colors and whether the
 * menu button shows.
 */
class MessageAdapter(
    private val meId: Long,
    private val onLongPress: (Msg) -> Unit,
    private val onReact: (msgId: Long, emoji: String) -> Unit,
    private val onQuote: (quotedId: Long) -> Unit,
    private val onAttachment: (Attachment) -> Unit
) : RecyclerView.Adapter<MessageAdapter.Holder>() {

    /**
     * The row positions come straight from this list, so any change to it must be followed by a
     * notify call.
     */
    private val items = mutableListOf<Msg>()
    /**
     * Formats createdAt, read as epoch milliseconds, as 24-hour time in the device's default time
     * zone.
     */
    private val time = SimpleDateFormat("HH:mm", Locale.GERMANY)

    /**
     * Does no deduplication or sorting, so the list's order becomes the display order.
     */
    fun submit(list: List<Msg>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    /**
     * A known id is replaced in place, and a new one is appended and then sorted into place: ids
     * [3,5] followed by upsert of 4 give [3,5,4], which sorts to [3,4,5].
     */
    fun upsert(m: Msg) {
        val i = items.indexOfFirst { it.id == m.id }
        if (i >= 0) items[i] = m else items.add(m)
        if (items.size > 1) items.sortBy { it.id }
        notifyDataSetChanged()
    }

    /**
     * Skips ids already held and returns without notifying when nothing is new. The added messages
     * are sorted together with the existing ones, so the front insert does not decide their final
     * position.
     */
    fun prepend(list: List<Msg>) {
        val ids = items.map { it.id }.toSet()
        val add = list.filter { it.id !in ids }
        if (add.isEmpty()) return
        items.addAll(0, add)
        if (items.size > 1) items.sortBy { it.id }
        notifyDataSetChanged()
    }

    /**
     * Same filtering as prepend, but the new messages are appended before the sort.
     */
    fun merge(list: List<Msg>) {
        if (list.isEmpty()) return
        val known = items.map { it.id }.toSet()
        val add = list.filter { it.id !in known }
        if (add.isEmpty()) return
        items.addAll(add)
        if (items.size > 1) items.sortBy { it.id }
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when the id is not held.
     */
    fun indexOfId(id: Long) = items.indexOfFirst { it.id == id }
    /**
     * Both bounds are 0 when the list is empty, and they give the id extremes only while the list
     * is sorted.
     */
    fun lastId(): Long = items.lastOrNull()?.id ?: 0L
    fun oldestId(): Long = items.firstOrNull()?.id ?: 0L
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return Holder(v)
    }

    /**
     * Holders are recycled, so every branch below sets its own visibility and listener, or clears
     * them, to stop stale state from a previous message showing through.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val m = items[position]
        val mine = m.userId == meId

        holder.root.gravity = if (mine) Gravity.END else Gravity.START
        holder.name.visibility = if (mine) View.GONE else View.VISIBLE
        holder.name.text = m.userName

        // Reply quote
        val quote = m.reply
        if (quote != null) {
            holder.quote.visibility = View.VISIBLE
            holder.quote.text = if (quote.deleted) "Nachricht gelöscht" else "${quote.displayName}: ${quote.body}"
        } else holder.quote.visibility = View.GONE
        // The listener is cleared for a missing or deleted quote so that a reused row does not
        // jump to an old message.
        if (quote != null && !quote.deleted) holder.quote.setOnClickListener { onQuote(quote.id) }
        else holder.quote.setOnClickListener(null)

        // Text / attachment label
        val text = when {
            // A deletion overrides the body, and the body overrides any attachment label.
            m.deleted -> "Nachricht gelöscht"
            m.body.isNotEmpty() -> m.body
            m.attachments.isNotEmpty() -> if (m.attachments.any { it.image }) "[Bild]" else m.attachments[0].filename
            else -> ""
        }

        // Image
        val img = m.attachments.firstOrNull { it.image }
        if (img != null) {
            holder.image.visibility = View.VISIBLE
            holder.image.setImageBitmap(null)
            // The bitmap is only applied if the view's tag still matches this attachment id, so a
            // late result for a recycled row is dropped.
            holder.image.tag = img.id
            ImageLoader.load(img.id) { b -> if (holder.image.tag == img.id) holder.image.setImageBitmap(b) }
            holder.image.setOnClickListener {
                holder.itemView.context.startActivity(Intent(holder.itemView.context, ImageActivity::class.java)
                    .putExtra("attachment_id", img.id))
            }
        } else {
            holder.image.visibility = View.GONE
            holder.image.tag = null
        }

        // Bubble row alignment + "…" menu button
        holder.bubbleRow.gravity =
            if (mine) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
        holder.bubbleMenu.visibility = if (mine && !m.deleted) View.VISIBLE else View.GONE
        holder.bubbleMenu.setOnClickListener { onLongPress(m) }

        // The bubble is hidden only for image-only messages, and a message with no text and no
        // image still shows an empty bubble.
        if (text.isEmpty() && img != null) {
            holder.bubble.visibility = View.GONE
        } else {
            holder.bubble.visibility = View.VISIBLE
            holder.bubble.text = text
            Linkify.addLinks(holder.bubble, Linkify.WEB_URLS)
            holder.bubble.movementMethod = LinkMovementMethod.getInstance()
            holder.bubbleBox.setBackgroundResource(if (mine) R.drawable.bubble_own else R.drawable.bubble_other)
            holder.bubble.setTextColor(ContextCompat.getColor(holder.bubble.context,
                if (mine) android.R.color.white else R.color.text))
        }

        holder.meta.text = time.format(Date(m.createdAt)) + if (m.edited && !m.deleted) " · bearbeitet" else ""

        // Reactions grouped by emoji
        if (m.reactions.isNotEmpty()) {
            // LinkedHashMap keeps the emoji in first-seen order: reactions 👍, ❤, 👍 give the chips
            // "👍 2" and "❤ 1".
            val groups = LinkedHashMap<String, Int>()
            val mineEmoji = HashSet<String>()
            m.reactions.forEach {
                groups[it.emoji] = (groups[it.emoji] ?: 0) + 1
                if (it.userId == meId) mineEmoji += it.emoji
            }
            holder.reactionsRow.visibility = View.VISIBLE
            holder.reactionsRow.removeAllViews()
            val density = holder.itemView.resources.displayMetrics.density
            for ((emoji, count) in groups) {
                val mineReacted = emoji in mineEmoji
                val chip = TextView(holder.itemView.context)
                chip.text = "$emoji $count"
                chip.textSize = 12f
                chip.setTextColor(ContextCompat.getColor(chip.context,
                    if (mineReacted) R.color.accent2 else R.color.text))
                chip.setPadding((8 * density).toInt(), (2 * density).toInt(), (8 * density).toInt(), (2 * density).toInt())
                chip.setBackgroundResource(if (mineReacted) R.drawable.chip_mine else R.drawable.chip_bg)
                chip.setOnClickListener { onReact(m.id, emoji) }
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.marginEnd = (4 * density).toInt()
                chip.layoutParams = lp
                holder.reactionsRow.addView(chip)
            }
        } else holder.reactionsRow.visibility = View.GONE

        // Generic attachments (non-image) tap to open
        val file = m.attachments.firstOrNull { !it.image }
        // Tapping the bubble opens only the first non-image attachment.
        holder.bubble.setOnClickListener(if (file != null) View.OnClickListener { onAttachment(file) } else null)

        // Long-press on the row hands the message to the callback
        holder.root.setOnLongClickListener { onLongPress(m); true }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The inflated root view must be a LinearLayout, or this cast throws.
         */
        val root: LinearLayout = v as LinearLayout
        val name: TextView = v.findViewById(R.id.name)
        val quote: TextView = v.findViewById(R.id.quote)
        val bubble: TextView = v.findViewById(R.id.bubble)
        val bubbleBox: LinearLayout = v.findViewById(R.id.bubbleBox)
        val image: ImageView = v.findViewById(R.id.image)
        val bubbleRow: LinearLayout = v.findViewById(R.id.bubbleRow)
        val bubbleMenu: Button = v.findViewById(R.id.bubbleMenu)
        val meta: TextView = v.findViewById(R.id.meta)
        val reactionsRow: LinearLayout = v.findViewById(R.id.reactionsRow)
    }
}
