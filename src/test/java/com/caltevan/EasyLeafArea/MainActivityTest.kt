/*
 * Runs MainActivity under Robolectric and checks five things: the start screen, the instruction
 * text, the path from the camera intent to a measured leaf area, the threshold sliders and the
 * white-background checkbox. photo() draws a synthetic PNG, and Camera.answer writes it to the
 * intent's output URI and reports the result to the activity. Results are read back in two ways:
 * area() parses textView1, and count() tallies pure green and pure red pixels in the bitmap the
 * ImageView shows. drag() sets a bar's progress and then ends the drag through the bar's listener.
 * After that call the tests expect a new measurement.
 */
package com.caltevan.EasyLeafArea

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume by setup().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a getter, not a stored value, so after controller.recreate() it returns the new
     * activity rather than the destroyed one.
     */
    private val activity get() = controller.get()

    /**
     * Kotlin runs this after the controller line above, so the activity is already set up when the
     * cache is cleared, but no test body has run yet.
     */
    init {
        // FileProvider keeps the folders of the first test in a static cache; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text() = view<TextView>(R.id.textView1).text.toString()
    /**
     * Throws if textView1 does not hold exactly one measurement line; for example, "Total Leaf
     * Area = 10.00cm^2" gives 10.0.
     */
    private fun area() = Regex("Total Leaf Area = (\\d+\\.\\d\\d)cm\\^2").matchEntire(text())!!.groupValues[1].toDouble()
    /**
     * Throws ClassCastException if the ImageView holds any drawable other than a BitmapDrawable.
     */
    private fun shown() = (view<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
    /**
     * Counts exact ARGB matches, so opaque pure Color.GREEN matches neither near-greens nor
     * translucent pixels.
     */
    private fun count(bitmap: Bitmap, color: Int): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.count { it == color }
    }

    /**
     * A grey landscape photo with a 100 x 80 leaf and a scale of two 40 x 40 red squares, one
     * brighter. The leaf's green is 1.18 times its red and 1.43 times its blue: it passes the start
     * ratios 1.05 (green:red) and 1.30 (green:blue), but not with the two swapped.
     */
    private fun photo(): File {
        // The leaf is 100 x 80 = 8000 px and each square is 40 x 40 = 1600 px. The tests expect
        // area = 4 × leaf px / scale px, which gives 4 × 8000 / 3200 = 10.
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.rgb(128, 128, 128))
        val canvas = Canvas(photo)
        canvas.drawRect(Rect(40, 40, 140, 120), Paint().apply { color = Color.rgb(170, 200, 140) })
        canvas.drawRect(Rect(200, 40, 240, 80), Paint().apply { color = Color.rgb(220, 30, 30) })
        canvas.drawRect(Rect(200, 160, 240, 200), Paint().apply { color = Color.rgb(150, 30, 30) })
        val file = File.createTempFile("photo", ".png")
        // PNG is lossless, so every drawn color reaches the activity unchanged.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Taps Open Camera, then answers the intent it started; a null photo answers as a cancelled
     * capture.
     */
    private fun takePhoto(photo: File?) {
        view<Button>(R.id.btnIntend).performClick()
        Camera.answer(activity, photo)
    }

    private fun drag(id: Int, progress: Int) {
        val seekBar = view<SeekBar>(id)
        seekBar.progress = progress
        // Setting progress alone does not end a drag; calling the listener's onStopTrackingTouch
        // does what lifting a finger from the bar would.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    @Test
    fun startShowsPlaceholderAndSlidersAtStartValues() {
        val placeholder = shown()
        assertEquals(Color.WHITE, placeholder.getPixel(0, 0))
        assertEquals(Color.rgb(50, 160, 50), placeholder.getPixel(placeholder.width / 2, placeholder.height / 2))
        val bars = listOf(R.id.seekBarGB, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5)
        // Start values: 62 × 0.008 + 0.8 ≈ 1.30 green:blue, 31 × 0.008 + 0.8 ≈ 1.05 green:red, and
        // 47 × 2.55 ≈ 120 for the scale red minimum.
        assertEquals(listOf(62, 31, 58, 47, 32), bars.map { view<SeekBar>(it).progress })
        assertFalse(view<CheckBox>(R.id.checkBox1).isChecked)
    }

    @Test
    fun instructionsButtonShowsInstructions() {
        view<Button>(R.id.btnIntendV).performClick()
        assertTrue(text().startsWith("Tap 'Open Camera' to take a picture."))
    }

    @Test
    fun photoIsScaledTurnedMarkedAndMeasured() {
        view<Button>(R.id.btnIntend).performClick()
        // peek leaves the intent queued, so Camera.answer can still take it as the next started
        // one.
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        @Suppress("DEPRECATION")
        assertEquals("com.caltevan.EasyLeafArea.fileprovider", intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        Camera.answer(activity, photo())
        // single() fails unless exactly one file was saved in the app's Pictures folder.
        val saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(saved.name, saved.name.matches(Regex("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg")))
        // The 400 x 300 photo turns to 300 x 400 and grows 2.5 times to 750 x 1000.
        assertEquals("Bitmap dimensions: 750 x 1000", ShadowToast.getTextOfLatestToast())
        // Scaled up by 2.5: a leaf of 250 x 200 px against a scale of two 100 x 100 px squares.
        assertEquals(4 * 50000 / 20000.0, area(), 0.05)
        // Marked leaf pixels are pure green, 250 × 200 = 50000 of them; the scale is pure red, 2 ×
        // 100 × 100 = 20000.
        assertEquals(50000.0, count(shown(), Color.GREEN).toDouble(), 600.0)
        assertEquals(20000.0, count(shown(), Color.RED).toDouble(), 600.0)
    }

    @Test
    fun photoIsMeasuredWhenTheActivityWasRecreatedMeanwhile() {
        view<Button>(R.id.btnIntend).performClick()
        // The request is taken before recreate() because the new activity has no started intent of
        // its own, so the old request is passed on.
        val request = shadowOf(activity).nextStartedActivityForResult
        controller.recreate()
        Camera.answer(activity, photo(), request)
        // A result of 10 shows that the new activity found the photo the destroyed one asked for.
        assertEquals(10.0, area(), 0.05)
    }

    @Test
    fun cancelledCameraLeavesTheText() {
        // Instructions are shown first, so the text check proves that a cancel leaves the text
        // unchanged.
        view<Button>(R.id.btnIntendV).performClick()
        takePhoto(null)
        assertEquals("Failed to take picture", ShadowToast.getTextOfLatestToast())
        assertTrue(text().startsWith("Tap 'Open Camera'"))
    }

    @Test
    fun slidersMeasureAgainWithTheThresholdThatTheyName() {
        takePhoto(photo())
        assertEquals(10.0, area(), 0.05)
        // 100 × 0.008 + 0.8 = 1.6, which is above the leaf's 1.43 green:blue, so no pixel counts
        // as leaf.
        drag(R.id.seekBarGB, 100)
        assertEquals("Leaf Green:Blue ratio = ${100 * 0.008 + 0.8}", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, area(), 0.0)
        // Progress 0 sets the ratio back to 0.8 before the next bar is tried.
        drag(R.id.seekBarGB, 0)
        // Progress 50 gives 1.2, which is above the leaf's 1.18 green:red.
        drag(R.id.seekBar2, 50)
        assertEquals("Leaf Green:Red ratio = ${50 * 0.008 + 0.8}", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, area(), 0.0)
        drag(R.id.seekBar2, 0)
        // The darker red square (red 150) falls below the scale's red minimum.
        drag(R.id.seekBar4, 60)
        assertEquals("Scale Red Minimum = ${60 * 2.55}", ShadowToast.getTextOfLatestToast())
        // 60 × 2.55 = 153 lies between 150 and 220, leaving one 1600 px square: 4 × 8000 / 1600 =
        // 20.
        assertEquals(20.0, area(), 0.1)
    }

    @Test
    fun checkboxPaintsTheRestWhite() {
        takePhoto(photo())
        val measured = text()
        assertFalse(shown().getPixel(0, 0) == Color.WHITE)
        // Checking the box repaints all but the marked pixels white without measuring again;
        // unchecking brings back the photo with the same text.
        view<CheckBox>(R.id.checkBox1).performClick()
        assertEquals(Color.WHITE, shown().getPixel(0, 0))
        assertEquals(50000.0, count(shown(), Color.GREEN).toDouble(), 600.0)
        assertEquals(measured, text())
        view<CheckBox>(R.id.checkBox1).performClick()
        assertFalse(shown().getPixel(0, 0) == Color.WHITE)
        assertEquals(measured, text())
    }
}
