/*
 * Checks the server's reported version against the fixed installed version and, if they differ,
 * shows a dialog whose download button opens a link; only manual checks give feedback when nothing
 * is new.
 */
package de.valroto.chat

class CheckUpdateCoroutine(
    private val manual: Boolean,
    private val activity: ChatActivity
) {
    suspend fun run() {
        // An exception or a null result becomes an empty string, so failed and missing info both
        // take the blank branch.
        val remote = runCatching { Api.appVersion() }.getOrNull().orEmpty()
        if (remote.isBlank()) { if (manual) activity.toast("Keine Update-Info verfügbar"); return }
        if (remote == BuildConfig.VERSION_NAME) {
            if (manual) activity.toast("Aktuell (${BuildConfig.VERSION_NAME})")
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Neue Version $remote")
            .setMessage("Installiert: ${BuildConfig.VERSION_NAME}")
            .setPositiveButton("Herunterladen") { _, _ ->
                activity.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://updates.example/download/foxchat.apk")
                    )
                )
            }
            .setNegativeButton("Später", null).show()
    }
}
