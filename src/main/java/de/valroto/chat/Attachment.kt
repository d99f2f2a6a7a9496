package de.valroto.chat

/** An attached file. */
data class Attachment(val id: Long, val filename: String, val mime: String, val image: Boolean)
