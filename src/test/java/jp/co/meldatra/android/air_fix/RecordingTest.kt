/*
 * Exercises the recording screen once connected to the simulated sensor: button_start toggles
 * Start and Stop, sensor.sendPressure feeds readings to the pressure text and the graph, and
 * dropConnection and timeCount force the stop cases. Readings are 100 ms apart, so timeCount is a
 * count of tenths of a second. Each test builds and connects its own app.
 */
package jp.co.meldatra.android.air_fix

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Record. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    @Test
    fun startRecordsThePressuresAndStopEndsIt() {
        val app = AppUnderTest().start().connect()

        app.click(R.id.button_start)
        assertEquals("Stop", app.text(R.id.button_start))
        assertEquals(View.VISIBLE, app.view<View>(R.id.text_date).visibility)
        assertEquals(View.VISIBLE, app.view<View>(R.id.text_recording).visibility)
        // While recording, the window keeps the screen on.
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        app.sensor.sendPressure(3.25f, 6.99f)
        // 6.99 keeps the text white, and 7.00 turns it red, so 7.00 is already in the red range.
        assertEquals(Color.WHITE, app.view<TextView>(R.id.text_pressure).currentTextColor)
        app.sensor.sendPressure(7.0f)
        assertEquals("7.00", app.text(R.id.text_pressure))
        assertEquals(Color.RED, app.view<TextView>(R.id.text_pressure).currentTextColor)
        val values = app.graph.values
        assertEquals(listOf(3.25f, 6.99f, 7.0f), values.map { it.pressure })
        // Three values give two gaps, each 100 ms.
        assertEquals(listOf(100L, 100L), values.zipWithNext { a, b -> b.time - a.time })

        app.click(R.id.button_start)
        assertEquals("Start", app.text(R.id.button_start))
        assertEquals("--", app.text(R.id.text_pressure))
        assertTrue(app.view<Button>(R.id.button_save).isEnabled)
        // After Stop, readings are no longer added, so the graph keeps its 3 values.
        app.sensor.sendPressure(5f)
        assertEquals(3, app.graph.values.size)
    }

    @Test
    fun connectionLostWhileRecordingAlerts() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_start)

        app.sensor.dropConnection()

        // The alert only shows after the looper runs, so the phone idles until it is found.
        assertTrue(app.phone.idleUntil { app.dialog(DialogTag.recordingCancelAlert) != null })
        assertEquals("Start", app.text(R.id.button_start))
    }

    @Test
    fun startingOverUnsavedValuesAsksFirst() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_start)
        app.sensor.sendPressure(2f)
        app.click(R.id.button_start)

        // A second Start with unsaved values asks first and does not start.
        app.click(R.id.button_start)
        assertNotNull(app.dialog(DialogTag.saveAlert))
        assertEquals("Start", app.text(R.id.button_start))

        // Confirming throws the old values away and starts a new recording with an empty graph.
        app.clickAlert(DialogTag.saveAlert, android.app.AlertDialog.BUTTON_POSITIVE)
        assertEquals("Stop", app.text(R.id.button_start))
        assertTrue(app.graph.values.isEmpty())
    }

    @Test
    fun recordingStopsByItselfAt90Minutes() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_start)

        app.sensor.sendPressure(1f)
        // 90 × 60 × 10 = 54000 tenths of a second; set one short, the next reading still records
        // and the one after that stops.
        app.sensor.timeCount = 90 * 60 * 10 - 1
        app.sensor.sendPressure(1f)
        assertEquals("Stop", app.text(R.id.button_start))
        app.sensor.sendPressure(1f)

        assertEquals("Start", app.text(R.id.button_start))
        // The stop that ends the recording by itself opens the dialog tagged
        // invalidCharacterAlert.
        assertNotNull(app.dialog(DialogTag.invalidCharacterAlert))
    }
}
