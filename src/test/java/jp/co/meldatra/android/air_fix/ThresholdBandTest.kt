/*
 * Checks the threshold band that button_Line shows and hides: two VerticalSeekBars for High and
 * Low laid over the graph's plot, their values beside it, and a counter of whole seconds spent
 * inside the band. The band's state lives in top-level properties that outlive a test's activity.
 * freshBandState therefore runs before each test and restores positions 40 and 20, which show as
 * 4.0 and 2.0, so a bar position is the pressure × 10. Fingers move bars through dragOnGraph in
 * graph coordinates, yOf turns a pressure into a height on the plot, and plotArea waits until the
 * graph has drawn.
 */
package jp.co.meldatra.android.air_fix

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The threshold band that button_Line shows over the graph, and its counter. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class ThresholdBandTest {

    @Before
    fun setUp() = freshBandState()

    /**
     * Every view that button_Line toggles, in the order that visibilities reports them.
     */
    private val bandViews = listOf(R.id.VerticalSeekBarHigh, R.id.VerticalSeekBarLow, R.id.View_title_High, R.id.View_High,
        R.id.View_title_Low, R.id.View_Low, R.id.Count_Layout, R.id.CountView, R.id.button_Control)

    private fun AppUnderTest.high() = view<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
    private fun AppUnderTest.low() = view<VerticalSeekBar>(R.id.VerticalSeekBarLow)
    /** Values, count and which bars are unlocked, as the screen shows them. */
    private fun AppUnderTest.band() =
        "${text(R.id.View_High)}/${text(R.id.View_Low)} ${text(R.id.CountView)} unlocked ${high().isEnabled}/${low().isEnabled}"
    private fun AppUnderTest.visibilities() = bandViews.map { view<View>(it).visibility }

    @Test
    fun lineShowsTheBandOverThePlotWhoseBarsAFingerSets() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_Line)
        assertEquals(bandViews.map { View.VISIBLE }, app.visibilities())
        // The band starts at 4.0/2.0 with a count of 0 and both bars locked.
        assertEquals("4.0/2.0 0秒 unlocked false/false", app.band())

        app.click(R.id.button_start)
        app.sensor.sendPressure(3f)
        // plotArea needs something drawn, hence the Start and one reading first.
        val plot = app.plotArea()
        for (bar in listOf(app.high(), app.low())) {
            // Each bar spans the plot's width and reaches 25 px above and below it, to within 2
            // px.
            listOf(plot.left, plot.top - 25, plot.right, plot.bottom + 25)
                .zip(listOf(bar.left, bar.top, bar.right, bar.bottom)) { p, b -> assertEquals("over the plot", p, b.toFloat(), 2f) }
        }

        // A title unlocks both bars; a finger on a bar's thumb moves that bar alone and locks both as it lifts.
        app.click(R.id.View_title_High)
        assertEquals("4.0/2.0 0秒 unlocked true/true", app.band())
        // High's thumb is reached near the plot's left edge and Low's near the right edge.
        app.dragOnGraph(plot.left + 5, app.yOf(4f), plot.left + 5, app.yOf(5f))
        assertEquals("5.0/2.0 0秒 unlocked false/false", app.band())
        app.click(R.id.View_title_Low)
        app.dragOnGraph(plot.right - 5, app.yOf(2f), plot.right - 5, app.yOf(3f))
        assertEquals("5.0/3.0 0秒 unlocked false/false", app.band())

        // A tap on a value unlocks that bar alone, a second tap locks it again. High's also
        // brings it to the top, where a finger moves it.
        app.click(R.id.View_High)
        assertEquals("5.0/3.0 0秒 unlocked true/false", app.band())
        // While the value's bar is unlocked, its text is red (0xFFFF0000).
        assertEquals(0xFFFF0000.toInt(), app.view<TextView>(R.id.View_High).currentTextColor)
        app.click(R.id.View_High)
        assertEquals("5.0/3.0 0秒 unlocked false/false", app.band())
        app.click(R.id.View_High)
        // High was unlocked again by the click before, so this finger moves it from 5.0 to 6.0.
        app.dragOnGraph(plot.left + 5, app.yOf(5f), plot.left + 5, app.yOf(6f))
        assertEquals("6.0/3.0 0秒 unlocked false/false", app.band())

        app.click(R.id.button_Line)
        assertEquals(bandViews.map { View.INVISIBLE }, app.visibilities())
        // Hiding and showing the band keeps its values and locks.
        app.click(R.id.button_Line)
        assertEquals(bandViews.map { View.VISIBLE }, app.visibilities())
        assertEquals("6.0/3.0 0秒 unlocked false/false", app.band())
    }

    @Test
    fun countShowsTheWholeSecondsInsideTheBandAndRestartsOnLeaving() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_Line)
        app.click(R.id.button_start)
        fun send(vararg pressures: Float) = app.sensor.sendPressure(*pressures).let { app.text(R.id.CountView) }

        // Each value is 0.1 s after the one before; the band is 2.0 to 4.0, both included.
        assertEquals("0.9 s", "0秒", send(2f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 4f))
        // Ten readings span only 0.9 s, so the count stays at 0 until the eleventh makes it 1.0 s.
        assertEquals("1.0 s", "1秒", send(3f))
        // Skipping 14 counts is 1.4 s, so the next reading is at 1.1 + 1.4 = 2.5 s, shown as 2.
        app.sensor.timeCount += 14
        assertEquals("2.5 s", "2秒", send(3f))
        // A reading above High restarts the count.
        assertEquals("above", "0秒", send(4.1f))
        // Ten readings back inside span 0.9 s, so the count is still 0.
        assertEquals("back inside for 0.9 s", "0秒", send(3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f))
        assertEquals("below", "0秒", send(1.9f))

        // A reading equal to Low as View_Low shows it is inside.
        val plot = app.plotArea()
        // Unlocks Low alone and drags it from 2.0 to 2.6.
        app.click(R.id.View_Low)
        app.dragOnGraph(plot.right - 5, app.yOf(2f), plot.right - 5, app.yOf(2.6f))
        assertEquals("2.6", app.text(R.id.View_Low))
        // Eleven readings equal to Low span 1.0 s and count as inside.
        assertEquals("on Low for 1.0 s", "1秒", send(*FloatArray(11) { 2.6f }))
    }

    @Test
    fun aBarOutsideThePressureRangeIsHidden() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_Line)
        fun bars() = listOf(app.high(), app.low()).map { if (it.visibility == View.VISIBLE) "${it.min}..${it.max}" else "hidden" }

        // The pressure-range bars step by 0.5; bars outside the range hide, and each visible bar's
        // min and max follow the range × 10, e.g. 3.5 gives Low 0..35.
        app.seekPressure(R.id.seek_bar_pressure_top, 3.5f)
        assertEquals("High 4.0 is above 3.5", listOf("hidden", "0..35"), bars())
        app.seekPressure(R.id.seek_bar_pressure_bottom, 2.5f)
        assertEquals("Low 2.0 is below 2.5", listOf("hidden", "hidden"), bars())
        app.seekPressure(R.id.seek_bar_pressure_top, 9f)
        assertEquals(listOf("25..90", "hidden"), bars())
        app.seekPressure(R.id.seek_bar_pressure_bottom, 1f)
        // With the range at 1.0 to 9.0, both bars show and share 10..90.
        assertEquals(listOf("10..90", "10..90"), bars())
    }
}
