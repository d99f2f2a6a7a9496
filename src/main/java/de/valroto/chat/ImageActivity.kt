/*
 * Shows the image attachment named by the extra "attachment_id" full screen, through ImageLoader.
 */
package de.valroto.chat

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class ImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val image = findViewById<ImageView>(R.id.image)
        ImageLoader.load(intent.getLongExtra("attachment_id", 0)) { image.setImageBitmap(it) }
    }
}
