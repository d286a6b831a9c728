package com.quaritix.gphfix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.quaritix.gphfix.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the backend stand-in, launches the launcher as Android would (BaseApplication first), runs the main
 * looper until the first screen waits for the user, prints what it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = startBackend()
        println("backend stand-in at ${server.baseUrl}")
        val activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2_000)
        val screen = activity.window.decorView
        println("screen ${activity.javaClass.simpleName}: ${textsOf(screen)}")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.let { println("dialog ${it.javaClass.simpleName}: ${textsOf(it.window!!.decorView)}") }

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        screen.draw(canvas)
        dialog?.window?.decorView?.let { dialogView ->
            canvas.drawARGB(0x80, 0, 0, 0)
            canvas.save()
            canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
            canvas.restore()
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start.png")
        server.stop()
    }
}
