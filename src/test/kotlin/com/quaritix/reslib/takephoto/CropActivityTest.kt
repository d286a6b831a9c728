/*
 * Starts CropActivity with a 4:3 frame that is 80% of the screen's width and with an output path.
 * A back camera and the camera permission are faked, so the activity can set itself up. A 600×1000
 * gray JPEG is then passed to onPictureTaken as if the camera had shot it. The activity must
 * finish with RESULT_OK, hand back the same path, and have written a JPEG cut to the frame's share
 * of the picture.
 */
package com.quaritix.reslib.takephoto

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.widget.FrameLayout
import com.quaritix.reslib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Suppress("DEPRECATION")
class CropActivityTest {

    @Test
    fun keepsOnlyTheFramedPartAndReturnsItsPath() {
        val app = RuntimeEnvironment.getApplication()
        // Registers camera 0 as back-facing, so the activity has a back camera to find.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val out = File(app.cacheDir, "CameraCardCrop/1.jpg")
        val intent = Intent(app, CropActivity::class.java)
            .putExtra("ratio_width", 4).putExtra("ratio_height", 3).putExtra("percent_large", 0.8f)
            .putExtra("IMAGE_PATH", out.path)
        val activity = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        val screen = activity.findViewById<FrameLayout>(R.id.reslib_fl_crop)

        // Under NATIVE graphics mode, Bitmap compresses and decodes real pixels, so the saved
        // file's dimensions can be measured.
        val picture = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        activity.onPictureTaken(jpeg, null)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(out.path, shadowOf(activity).resultIntent.getStringExtra("IMAGE_PATH"))
        assertTrue(activity.isFinishing)
        // the frame is 80% of the screen's width, 4:3, centred
        val frameHeight = screen.width * 0.8 * 3 / 4 / screen.height
        val cropped = out.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 80% of the 600-pixel width is 480; the ±2 tolerance allows for rounding in the crop.
        assertEquals(480.0, cropped.width.toDouble(), 2.0)
        // Scales the screen fraction to the picture's 1000 rows, so about 409 rows for the 320×470
        // example.
        assertEquals(frameHeight * 1000, cropped.height.toDouble(), 2.0)
    }
}
