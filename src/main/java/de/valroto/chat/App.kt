/*
 * Sets the process-wide ctx to the application before calling Api.init, and holds a foreground
 * flag other code may change.
 */
package de.valroto.chat

import android.app.Application
import android.content.Context

/** Entry point. Owns the application context and process-wide flags. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ctx = this
        Api.init(this)
    }

    companion object {
        lateinit var ctx: Context
        var foreground = false
    }
}
