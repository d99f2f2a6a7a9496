/*
 * Starts ChatService as a foreground service on boot, quick-boot or own-package-replaced
 * broadcasts, but only with a positive meId and stored cookies.
 */
package de.valroto.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts ChatService after boot or a package update when a session is stored. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {}
            else -> return
        }
        if (!loggedIn(ctx)) return
        // runCatching swallows any failure to start the service.
        runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, ChatService::class.java)) }
    }

    private fun loggedIn(ctx: Context): Boolean {
        // An id of zero or below means logged out, without reading preferences.
        if (Session.meId <= 0) return false
        val prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
        // A missing or empty cookie set returns false.
        return !prefs.getStringSet("cookies", emptySet()).isNullOrEmpty()
    }
}
