/*
 * The app's start, not a test: Robolectric creates App from the manifest and launches the launcher
 * activity with Api's client pointed at a running stubs/ChatServer (setting foxchat.server), then
 * saves the window as target/start.png and prints the texts it shows. README, "Start".
 */
package de.valroto.chat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        pointApiAt(System.getProperty("foxchat.server", "http://127.0.0.1:8080"))
        val launch = App.ctx.packageManager.getLaunchIntentForPackage(App.ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val window = Robolectric.buildActivity(screen, launch).setup().get().window.decorView
        waitFor { true }
        val png = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(png))
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.simpleName}: " + window.all().filterIsInstance<TextView>().map { "[${it.text.ifEmpty { it.hint ?: "" }}]" })
    }
}
