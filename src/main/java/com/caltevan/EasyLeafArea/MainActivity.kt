/*
 * Measures a leaf's area from a photo that also shows a 4 cm^2 red reference square. A button
 * starts the camera, which writes to a file made by createImageFile. The result callback reads
 * that file back, shrinks it, turns landscape shots upright, keeps it in ogBitmap and calls
 * pixelChange. pixelChange paints scale pixels red and leaf pixels green, counts them and scales
 * the green count against the red one. The sliders and the checkbox change the threshold fields
 * and the white-fill flag, then rerun pixelChange on ogBitmap. currentPhotoFile must be set before
 * the camera returns, so it is also kept in the saved instance state.
 */
package com.caltevan.EasyLeafArea

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider

import com.example.EasyLeafArea.ui.theme.EasyLeafAreaTheme

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Set by createImageFile before the camera starts and read back in the takePicture callback;
     * onSaveInstanceState keeps it across activity recreation.
     */
    private var currentPhotoFile: File? = null
    /**
     * Unpainted source image: pixelChange only reads from it and draws into a new bitmap, so each
     * threshold change reclassifies the original colors, not the painted output.
     */
    private var ogBitmap: Bitmap? = null
    /**
     * Leaf test: green must be at least gMin (0–255), at least gR times red and at least gB times
     * blue.
     */
    private var gMin = 148.00
    private var gR = 1.05
    private var gB = 1.30
    /**
     * Scale test: red must be at least rMin and at least rR times both green and blue.
     */
    private var rMin = 120.00
    private var rR = 1.26
    /**
     * Counts from the latest pixelChange run; they are Doubles so the area ratio is floating-point
     * division.
     */
    private var gPixel = 0.0
    private var rPixel = 0.0
    /**
     * When true, pixels that are neither scale nor leaf are painted white instead of keeping their
     * photo color.
     */
    private var isCheckBoxChecked = false
    private val instructions =
        "Tap 'Open Camera' to take a picture.  Make sure the 4 cm^2 red scale area and leaf are the same distance from the camera and are parallel to the camera.  Move sliders to adjust leaf and scale identification."
    // Function to create image file in app's private directory
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile adds its own unique part after this prefix, so two photos taken in the
        // same second still get different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES) // App-specific directory
        if (storageDir == null) {
            // getExternalFilesDir returns null when shared storage is not available; the button
            // handler catches this and shows the message as a toast.
            throw IOException("Failed to get external storage directory")
        }
        val imageFile = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        // Side effect the camera callback depends on: it decodes whatever file is recorded here.
        currentPhotoFile = imageFile
        return imageFile
    }

    // Register activity result launcher for camera
    private val takePicture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Picture was successfully taken, now load it into the ImageView
            val imageView: ImageView = findViewById(R.id.imageView)
            // The camera was handed a FileProvider URI for this same file; here it is read back
            // through a plain file URI.
            val uri = Uri.fromFile(currentPhotoFile)
            // use closes the stream once decoding is done.
            val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            // SCALE DOWN: maxDimension to reduce slider adjustment time
            var maxDimension = 1000
            var newWidth:Int = 0
            var newHeight:Int= 0
            // Worked case: 4000x3000 gives ratio 1.333, so 1000x750; 3000x4000 gives 0.75, so
            // 750x1000.
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            if (aspectRatio > 1) { // Landscape
                newWidth = maxDimension
                newHeight = (maxDimension / aspectRatio).toInt()
            } else { // Portrait or square
                newHeight = maxDimension
                newWidth = (maxDimension * aspectRatio).toInt()
            }
            // filter=false samples source pixels without blending, so the scaled image keeps
            // original colors rather than mixed edge colors.
            var scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
            // ROTATE non-portrait photos by 90 degrees
            if(scaledBitmap.width > scaledBitmap.height){
                // A landscape result such as 1000x750 turns into 750x1000, so the image shown is
                // always upright or square.
                val width = scaledBitmap.width
                val height = scaledBitmap.height
                val matrix = Matrix()
                matrix.postRotate(90f)
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, matrix, true)
            }
            // Display on ImageView
            imageView.setImageBitmap(scaledBitmap)
            // Kept so later slider moves can rerun the classification on this photo.
            ogBitmap = scaledBitmap
            if (ogBitmap != null) {
                // Classifies the new photo straight away with the current slider thresholds.
                pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )
            }

            // Display dimensions in Toast
            val msg = "Bitmap dimensions: ${scaledBitmap.width} x ${scaledBitmap.height}"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Failed to take picture", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may outlive this activity; the photo's path comes back with its state.
        currentPhotoFile = savedInstanceState?.getString("currentPhotoFile")?.let { File(it) }
        setContent {
            EasyLeafAreaTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MyScreenContent(this@MainActivity)
                }
            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when no photo has been started; the restore in onCreate then leaves
        // currentPhotoFile null.
        outState.putString("currentPhotoFile", currentPhotoFile?.path)
    }
    /**
     * Thresholds come in as arguments, but the counters and the white-fill flag are activity
     * fields, so each call overwrites gPixel and rPixel.
     */
    fun pixelChange(bitmap: Bitmap, minG: Double, ratGR: Double, ratGB: Double, minR: Double, ratR: Double) {
        val imageView: ImageView = findViewById(R.id.imageView)
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        // Copies ARGB pixels row by row into the array, with the row stride equal to the width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Reset so the counts describe only this run and not the total of every earlier run.
        rPixel = 0.0
        gPixel = 0.0
        //check for color & conditions
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val px = pixels[index]
                // 1st check red & scale, 2nd green & leaf, 3rd white
                if ((Color.red(px) >= minR)&& (Color.red(px) >= Color.green(px) * ratR) && (Color.red(px) >= Color.blue(px) * ratR)) {
                    rPixel += 1
                    pixels[index] = Color.rgb(255, 0, 0) // Red
                }
                else if ((Color.green(px) >= minG) && (Color.green(px) >= Color.red(px) * ratGR) && (Color.green(px) >= Color.blue(px) * ratGB)) {
                        gPixel += 1
                        pixels[index] = Color.rgb(0, 255, 0) // Green
                } else if(isCheckBoxChecked){
                        pixels[index] = Color.rgb(255, 255, 255) // White
                    }
                }
            }


        //create new image
        val modifiedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        // RGB_565 has no alpha channel; pure red, green and white survive its reduced bit depth
        // unchanged.
        modifiedBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        imageView.setImageBitmap(modifiedBitmap)
        // leaf area from green pixels relative to the 4 cm^2 red scale
        val leafArea = (4 * (gPixel/rPixel))
        val formattedArea = String.format("%.2f", leafArea)+"cm^2"
        // With rPixel 0 the division gives Infinity or NaN instead of throwing, and the message
        // replaces it. Example: 12000 green and 3000 red pixels gives 4*4 = 16.00cm^2.
        updateTextView(if (rPixel == 0.0) "Red scale not found" else "Total Leaf Area = $formattedArea")
    }
    /**
     * Looks up textView1 on every call, so it only works once the inflated layout is part of the
     * activity's views.
     */
    private fun updateTextView(toThis: String) {
     //change text view
        findViewById<TextView>(R.id.textView1).text = toThis }

    /**
     * Inflates the XML layout, wires every control to the shared fields and hands the view to
     * Compose through AndroidView. Each run resets ogBitmap to the placeholder image.
     */
    @Composable
    fun MyScreenContent(context: Context) {
        // Using a Box to layer the AndroidView on top of other Compose elements
        Box(modifier = Modifier.fillMaxSize()) {

            // Inflate the existing XML layout file (R.layout.layout)
            val layoutView = LayoutInflater.from(context).inflate(R.layout.layout, null, false)

            // MATCH_PARENT on both sides makes the inflated layout fill the Box.
            layoutView.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT // Match the size of the composable
            )

            // load the placeholder image:
            val initImage = BitmapFactory.decodeResource(resources, R.drawable.arth)
            // Placeholder image, so the sliders and the checkbox have something to classify before
            // any photo is taken.
            ogBitmap = initImage
            val imageView = layoutView.findViewById<ImageView>(R.id.imageView)
            imageView.setImageBitmap(initImage)

            // Photo capture
            val btnIntend = layoutView.findViewById<Button>(R.id.btnIntend)
            btnIntend.setOnClickListener {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) // for camera
                // If the file cannot be made, the camera is not started and the error text is
                // shown instead.
                val photoFile = try { createImageFile() } catch (e: IOException) {
                    Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The authority string must match a FileProvider that is registered under the
                // package name plus ".fileprovider".
                val photoUri = FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", photoFile)
                // EXTRA_OUTPUT makes the camera write the full image to this URI, which is why the
                // callback reads the file and not the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                takePicture.launch(intent)
            }
            // View instructions
            val btnIntendV = layoutView.findViewById<Button>(R.id.btnIntendV)
            btnIntendV.setOnClickListener {
                updateTextView(instructions)}

            val seekBarGB = layoutView.findViewById<SeekBar>(R.id.seekBarGB)
            // Progress p maps to 0.8 + 0.008p. The default 1.30 gives 62.5, cut to 62, so the
            // first release sets gB to 1.296.
            seekBarGB.progress = ((gB - 0.8)/0.008).toInt()
            seekBarGB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The image is reclassified only when the finger lifts, so there is one full-image
                // pass per drag, not one per progress step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val progressValue = seekBar?.progress ?: 0
                    gB = progressValue*0.008+0.8
                    Toast.makeText(context, "Leaf Green:Blue ratio = $gB", Toast.LENGTH_SHORT).show()
                    if (ogBitmap != null) {pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )}
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //pass
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) { //pass
                }
            })

            val seekBarGR = layoutView.findViewById<SeekBar>(R.id.seekBar2)
            // Same mapping as the Green:Blue slider; the default 1.05 gives 31.25, cut to 31,
            // which reads back as 1.048.
            seekBarGR.progress = ((gR - 0.8)/0.008).toInt()
            seekBarGR.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val progressValue = seekBar?.progress ?: 0
                    gR = progressValue*0.008+0.8
                    Toast.makeText(context, "Leaf Green:Red ratio = $gR", Toast.LENGTH_SHORT).show()
                    if (ogBitmap != null) {pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )}
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //pass
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) { //pass
                }
            })
            val seekBarGMin = layoutView.findViewById<SeekBar>(R.id.seekBar3)
            // Progress p maps to p*2.55, so 100 means 255. The default 148 gives 58, which reads
            // back as 147.9.
            seekBarGMin.progress = (gMin/2.55).toInt()
            seekBarGMin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val progressValue = seekBar?.progress ?: 0
                    gMin = progressValue*2.55
                    Toast.makeText(context, "Leaf Green Minimum = $gMin", Toast.LENGTH_SHORT).show()
                    if (ogBitmap != null) {pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )}
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //pass
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) { //pass
                }
            })
            val seekBarRMin = layoutView.findViewById<SeekBar>(R.id.seekBar4)
            // The default 120 gives 47.05, cut to 47, which reads back as 119.85.
            seekBarRMin.progress = (rMin/2.55).toInt()
            seekBarRMin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val progressValue = seekBar?.progress ?: 0
                    rMin = progressValue*2.55
                    Toast.makeText(context, "Scale Red Minimum = $rMin", Toast.LENGTH_SHORT).show()
                    if (ogBitmap != null) {pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )}
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //pass
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) { //pass
                }
            })
            val seekBarRR = layoutView.findViewById<SeekBar>(R.id.seekBar5)
            // Progress p maps to 1 + 0.008p, so the ratio never drops below 1. The default 1.26
            // gives 32, which reads back as 1.256.
            seekBarRR.progress = ((rR - 1)/0.008).toInt()
            seekBarRR.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val progressValue = seekBar?.progress ?: 0
                    rR = progressValue*0.008+1
                    Toast.makeText(context, "Scale Red ratio = $rR", Toast.LENGTH_SHORT).show()
                    if (ogBitmap != null) {pixelChange(ogBitmap!!, gMin, gR , gB, rMin , rR )}
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //pass
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) { //pass
                }
            })
            val checkBox = layoutView.findViewById<CheckBox>(R.id.checkBox1)
            checkBox.isChecked = isCheckBoxChecked
            // Unlike the sliders, toggling the checkbox reclassifies the image at once.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                isCheckBoxChecked = isChecked
                if (ogBitmap != null) { pixelChange(ogBitmap!!, gMin, gR, gB, rMin, rR)}
            }

            // Wrap the inflated View with AndroidView
            AndroidView(factory = { layoutView })
        }
    }
}
