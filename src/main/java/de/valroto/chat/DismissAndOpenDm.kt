/*
 * Closes the dialog if there is one, then opens the direct conversation using its room id and
 * display name.
 */
package de.valroto.chat

import androidx.appcompat.app.AlertDialog

/** Closes the conversation list dialog and opens the chosen direct conversation. */
internal fun ChatActivity.dismissAndOpenDm(dlg: AlertDialog?, d: Dm) {
    dlg?.dismiss()
    openDm(d.roomId, d.user.displayName)
}
