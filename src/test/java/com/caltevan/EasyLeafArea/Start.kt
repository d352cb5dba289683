/*
 * Gives one run of the app without a device, in a fixed order: setup, an optional capture, idling,
 * drawing, then saving. Output files are written relative to the working directory.
 */
package com.caltevan.EasyLeafArea

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app as its host does: builds MainActivity from the manifest and sets it up. With
 * -Dphoto=FILE it taps "Open Camera" and the camera stand-in answers with that photo. Writes the
 * screen to target/screen.png and prints what textView1 says.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("photo")?.let {
            activity.findViewById<Button>(R.id.btnIntend).performClick()
            Camera.answer(activity, File(it))
        }
        // Runs queued main-thread work first so the window is laid out, because createBitmap
        // throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist under the working directory, or opening the stream
        // throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(activity.findViewById<TextView>(R.id.textView1).text)
    }
}
