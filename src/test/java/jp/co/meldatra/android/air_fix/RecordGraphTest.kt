/*
 * Tests the saved-record screen. A file written with writeRecord is opened through
 * openFirstRecord. The test checks the title, the fields, the graph values, the default pressure
 * and time ranges, the fix-point spinner and the share intent. Native graphics mode lets Bitmap
 * and Canvas really draw, so rendered() can find a bitmap.
 */
package jp.co.meldatra.android.air_fix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import android.widget.SeekBar
import android.widget.Spinner

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordGraphTest {
    private val app = AppUnderTest()
    /**
     * Same pattern as RecordDateFormatText, so the lines written here parse as the app's record
     * lines.
     */
    private val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
    private val start = format.parse("2020/02/03 04:05:06.000")!!.time

    /** A record of one sample each 5 s over [seconds] s, the pressure going up by 0.1 from 1.0. */
    private fun record(seconds: Int): List<PressureValue> {
        // 0 to seconds in steps of 5, so 125 s gives 26 samples, running from 1.0 at 0 s to 3.5 at
        // 125 s.
        val values = (0..seconds step 5).map { PressureValue(start + it * 1000L, 1f + it / 50f) }
        // The file name holds the patient id, the name and the start time joined by underscores;
        // the title and fields below come out of it.
        writeRecord("5_Mori_2020-02-03 04:05:06",
            *values.map { "${format.format(Date(it.time))}, ${it.pressure}" }.toTypedArray())
        return values
    }

    private val graph get() = app.view<PressureGraphView>(R.id.graph_record)

    /** Draws the graph, which renders on its own thread when first drawn; tells whether it rendered. */
    private fun rendered(): Boolean {
        graph.draw(Canvas(Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)))
        return app.phone.idleUntil { graph.graphBitmap != null }
    }

    @Test
    fun aRecordShowsItsFieldsGraphAndRangesAndSharesItsFile() {
        val values = record(125)
        app.openFirstRecord()

        assertEquals("5 Mori (2020/02/03 04:05)", app.text(R.id.text_title))
        assertEquals(listOf("2020/02/03 04:05", "5", "Mori"),
            listOf(R.id.text_date, R.id.text_patient_id, R.id.text_patient_name).map { app.text(it) })
        assertEquals(values, graph.values)
        assertTrue(rendered())

        // The first 60 s run from 1.0 to 2.2 kgf; the user lowers the top by one step.
        assertEquals("1.0 – 2.5 kgf", app.text(R.id.text_pressure_range))
        // The first 60 s peak at 2.2, which shows as a top of 2.5, the next 0.5 step. One
        // DPAD_LEFT lowers it one step, to 2.0.
        val top = app.view<SeekBar>(R.id.seek_bar_pressure_top)
        top.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(2f, graph.pressureRangeTop)
        assertEquals("1.0 – 2.0 kgf", app.text(R.id.text_pressure_range))

        // The bar counts seconds above the 60 s minimum: 125 − 60 = 65.
        assertEquals(125 - 60, app.view<SeekBar>(R.id.seek_bar_time_range).max)
        assertEquals("60 s", app.text(R.id.text_time_range))
        assertEquals(2, app.view<Spinner>(R.id.spinner_fix_point).count)

        app.click(R.id.button_share)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("jp.co.meldatra.android.air_fix.record_provider", uri.authority)
        // The file is shared as a content URI from the app's provider, not as a file path.
        assertEquals(listOf("records", "5_Mori_2020-02-03 04:05:06.csv"), uri.pathSegments)
    }

    @Test
    fun anEmptyRecordShowsAnEmptyGraph() {
        writeRecord("5_Mori_2020-02-03 04:05:06")
        app.openFirstRecord()

        assertEquals("5 Mori (2020/02/03 04:05)", app.text(R.id.text_title))
        assertTrue(rendered())
        assertEquals(emptyList<PressureValue>(), graph.values)
    }

    @Test
    fun theTimeRangeKeepsTheWindowsEndOrStartAsTheFixPointSays() {
        record(200)
        app.openFirstRecord()
        val bar = app.view<SeekBar>(R.id.seek_bar_time_range)
        // The window's start from the record's start, and its length, in seconds.
        fun slide(progress: Int): Pair<Long, Long> {
            // Progress p sets a window of 60 + p seconds, as the pairs below show: 40 gives 100
            // and 10 gives 70.
            bar.progress = progress
            app.phone.idle()
            return (graph.timeRangeStart - start) / 1000 to graph.timeRange / 1000
        }

        // Keep end: widening stops at the first sample, narrowing keeps the end (100 s).
        assertEquals(0L to 100L, slide(40))
        // Narrowing to 70 s while keeping the end at 100 s moves the start to 30 s.
        assertEquals(30L to 70L, slide(10))
        // Keep start, unless the window would run past the last sample.
        app.view<Spinner>(R.id.spinner_fix_point).setSelection(1)
        // Keeping the start at 30 s, 160 s still ends before the last sample at 200 s. At progress
        // 140, 200 s would end at 230 s, so the start goes back to 0.
        assertEquals(30L to 160L, slide(100))
        assertEquals(0L to 200L, slide(140))
        assertEquals("200 s", app.text(R.id.text_time_range))
    }
}
