/*
 * Closes the dialog if there is one, then starts picking a user.
 */
package de.valroto.chat

import androidx.appcompat.app.AlertDialog

/** Closes the conversation list dialog and starts picking a user for a new conversation. */
internal fun ChatActivity.dismissAndPickUser(dlg: AlertDialog?) {
    dlg?.dismiss()
    pickUser()
}
