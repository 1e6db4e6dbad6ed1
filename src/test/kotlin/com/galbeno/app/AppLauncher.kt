package com.galbeno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galbeno.app.ui.MainActivity
import com.galbeno.stubs.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part of starting the app, as on a fresh install: not a test, so surefire's default
 * run skips it (its name matches no test pattern); `mvn -B test -Dtest=AppLauncher` runs it. It
 * prints the texts on screen and writes target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString()).filter { isShown && it.isNotBlank() }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun start() {
        Security.addProvider(AndroidKeyStoreProvider())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val screen = activity.window.decorView
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        (listOf(screen) + dialogs).forEach { println(it.texts().joinToString("\n")) }

        // The screen, then each open dialog dimmed over it at the centre, as the phone shows them.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialogs.forEach { dialog ->
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.save()
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
