// Stands for the phone's camera app, a device and another app that is not rebuilt here.
// It answers the ACTION_IMAGE_CAPTURE intent that the activity started: it writes the picture to
// the intent's EXTRA_OUTPUT URI through the app's ContentResolver and hands back RESULT_OK, or,
// given no picture, hands back RESULT_CANCELED.
package com.caltevan.EasyLeafArea

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.File

object Camera {
    // The request is the activity's latest, or one that an activity since recreated had started.
    fun answer(activity: Activity, picture: File?, request: IntentForResult = shadowOf(activity).nextStartedActivityForResult) {
        if (picture == null) {
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
            return
        }
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Copies the bytes as they are, so a PNG lands in the .jpg file, where a camera app would
        // encode a JPEG.
        activity.contentResolver.openOutputStream(uri)!!.use { picture.inputStream().copyTo(it) }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
    }
}
