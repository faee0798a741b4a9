package jp.co.meldatra.android.air_fix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.ImageView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric on a phone with Bluetooth and location on,
 * beside the stand-in sensor. The app scans, connects and shows the battery level; the start
 * prints what the recording screen shows and writes a picture of it to target/start-screen.png.
 * Run through JUnitCore, it exits non-zero when the app does not connect.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class Start {

    @Test
    fun start() {
        val app = AppUnderTest(battery = 22).start()
        app.connect()
        app.phone.idleUntil { app.view<ImageView>(R.id.image_battery).drawable != null }

        val battery = app.view<ImageView>(R.id.image_battery).drawable
            ?.let { app.activity.resources.getResourceEntryName(shadowOf(it).createdFromResId) }
        fun state(id: Int) = app.view<Button>(id).let { "${it.text} (${if (it.isEnabled) "enabled" else "disabled"})" }
        println("Air-Fix recording screen")
        println("  connection: ${app.text(R.id.text_connection_state)}")
        println("  battery:    ${battery ?: "none"}")
        println("  pressure:   ${app.text(R.id.text_pressure)}")
        println("  range:      ${app.text(R.id.text_pressure_range)}")
        println("  buttons:    ${state(R.id.button_start)}, ${state(R.id.button_save)}")

        // The graph renders on its own thread when it is first drawn: draw, wait for it, draw again.
        val screen = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        app.phone.idleUntil { app.view<PressureGraphView>(R.id.view_pressure_graph).graphBitmap != null }
        app.phone.idle()
        screen.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture:    ${file.path}")
    }
}
