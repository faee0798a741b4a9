/*
 * Drives the recording screen's pressure-range bars and a drag on its graph, checking the range
 * label against the graph's own range. The fixed landscape size keeps the plot geometry the same
 * on every run. The last test draws GraphDrawer into a Canvas that only collects each label's text
 * and y.
 */
package jp.co.meldatra.android.air_fix

import android.graphics.Canvas
import android.graphics.Paint

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The pressure-range bars set the graph's range; a drag across the plot scrolls its time window. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class PressureGraphTest {

    @Before
    fun setUp() = freshBandState()

    /**
     * Pairs the label with the graph's range so that each assertion checks both together.
     */
    private fun AppUnderTest.range() =
        listOf(text(R.id.text_pressure_range), "${graph.pressureRangeBottom}..${graph.pressureRangeTop}")

    @Test
    fun rangeBarsSetTheGraphRangeAndADragScrollsAFinishedRecord() {
        val app = AppUnderTest().start().connect()
        app.seekPressure(R.id.seek_bar_pressure_top, 8f)
        app.seekPressure(R.id.seek_bar_pressure_bottom, 2f)
        assertEquals(listOf("2.0 – 8.0 kgf", "2.0..8.0"), app.range())

        // 30 s of values, more than the graph's 20 s window
        app.click(R.id.button_start)
        app.sensor.sendPressure(3f)
        app.sensor.timeCount = 300
        // The raised timeCount places this value 30 s after the first, which the drag assertions
        // below expect.
        app.sensor.sendPressure(5f)
        val plot = app.plotArea()
        val last = app.graph.values.last().time
        fun dragRight(fraction: Float) = app.dragOnGraph(plot.left + 10, plot.centerY(), plot.left + 10 + plot.width() * fraction, plot.centerY())
        dragRight(0.5f)
        assertEquals("no scrolling while recording", last - 20_000, app.graph.timeRangeStart)

        app.click(R.id.button_start)
        dragRight(0.25f)
        // A quarter of the plot's width is 5 s of the 20 s window, so the start moves from last −
        // 20 s to last − 25 s. The 2 ms tolerance allows for pixel rounding.
        assertEquals((last - 25_000).toDouble(), app.graph.timeRangeStart.toDouble(), 2.0)
        dragRight(0.9f)
        assertEquals("stops at the first value", last - 30_000, app.graph.timeRangeStart)
        app.dragOnGraph(plot.right - 10, plot.centerY(), plot.left + 10, plot.centerY())
        assertEquals("stops at the last value", last - 20_000, app.graph.timeRangeStart)
    }

    @Test
    fun rangeStaysWithinZeroToTenWithAGapOfOne() {
        val app = AppUnderTest().start().connect()
        app.seekPressure(R.id.seek_bar_pressure_bottom, 4.5f)
        app.seekPressure(R.id.seek_bar_pressure_top, 3f)
        // With the bottom at 4.5, a top of 3 pushes the bottom down to 3 − 1 = 2.
        assertEquals("the bottom goes down with the top", listOf("2.0 – 3.0 kgf", "2.0..3.0"), app.range())
        app.seekPressure(R.id.seek_bar_pressure_top, 0f)
        assertEquals("the top stops at 1", listOf("0.0 – 1.0 kgf", "0.0..1.0"), app.range())
        app.seekPressure(R.id.seek_bar_pressure_bottom, 10f)
        assertEquals("the bottom stops at 9", listOf("9.0 – 10.0 kgf", "9.0..10.0"), app.range())
    }

    @Test
    fun automaticRangeLabelsOnlyTheValuesInTheWindowAndGivesAFlatLineASpan() {
        val drawer = GraphDrawer(RuntimeEnvironment.getApplication().resources).apply { width = 800; height = 400 }
        val labels = mutableListOf<Pair<String, Float>>()
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { labels += text to y }
        }

        drawer.values = listOf(PressureValue(1_000, 2f), PressureValue(2_000, 3f))
        drawer.timeRangeStart = 10_000
        drawer.draw(canvas, null)
        // Both values lie before the window's 10 s start, so only the unit and the two time labels
        // are drawn.
        assertEquals("values before the window: kgf and the two times only", 3, labels.size)

        labels.clear()
        drawer.values = listOf(PressureValue(11_000, 0f), PressureValue(12_000, 0f))
        drawer.draw(canvas, null)
        // Two values of 0 leave no span, yet the two pressure labels read 0.00 and every y must be
        // finite.
        assertEquals(listOf("0.00", "0.00"), labels.drop(3).map { it.first })
        assertTrue("$labels", labels.all { it.second.isFinite() })
    }
}
