/*
 * Stores the current user's id and name in SharedPreferences, and every property access reads or
 * writes the store directly.
 */
package de.valroto.chat

import android.content.Context

object Session {
    private val prefs get() = App.ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Reads 0 when no id has been saved.
     */
    var meId: Long
        get() = prefs.getLong("me_id", 0)
        set(v) = prefs.edit().putLong("me_id", v).apply()
    var meName: String
        get() = prefs.getString("me_name", "") ?: ""
        set(v) = prefs.edit().putString("me_name", v).apply()

    fun clear() = prefs.edit().clear().apply()
}
