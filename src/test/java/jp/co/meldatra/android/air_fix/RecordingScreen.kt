package jp.co.meldatra.android.air_fix

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

/*
 * A finger on the recording screen's graph and bars, for the graph and threshold band tests.
 */

/**
 * Sets the band's state back to that of a fresh start of the app. It lives in top-level
 * properties (RecordingFragmentKt), which outlive one test's activity.
 */
internal fun freshBandState() {
    verticalSeekBarFlag = false
    seekBarHigh_position = 40
    seekBarLow_position = 20
    judgeStartTime = 0L
    mSeekBarTimer?.cancel()
    mSeekBarTimer = null
}

/** Puts a finger down on [view] at (x0, y0) in its own coordinates, moves it to (x1, y1) and lifts it. */
internal fun AppUnderTest.drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0),
        MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0),
        MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0),
        MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0)
    ).forEach { view.dispatchTouchEvent(it); it.recycle() }
    phone.idle()
}

/** Drags the pressure-range bar [id] from its thumb to [pressure]. */
internal fun AppUnderTest.seekPressure(id: Int, pressure: Float) {
    val bar = view<SeekBar>(id)
    fun x(progress: Float) = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * progress / bar.max
    drag(bar, x(bar.progress.toFloat()), bar.height / 2f, x(pressure / 0.5f), bar.height / 2f)
}

internal val AppUnderTest.graph: PressureGraphView get() = view(R.id.view_pressure_graph)

/** Waits until the graph has rendered its values, then returns its plot area. */
internal fun AppUnderTest.plotArea(): RectF {
    check(phone.idleUntil { !graph.isDrawingGraph && !graph.shouldDrawGraph && !graph.graphDrawer.plotAreaRect.isEmpty }) {
        "the graph did not render"
    }
    phone.idle()
    return graph.graphDrawer.plotAreaRect
}

/** The height of [pressure] on the graph's plot. */
internal fun AppUnderTest.yOf(pressure: Float): Float = graph.graphDrawer.plotAreaRect.let {
    it.bottom - (pressure - graph.pressureRangeBottom) / (graph.pressureRangeTop - graph.pressureRangeBottom) * it.height()
}

/** A finger on the screen over the graph (the graph and the threshold bars above it), in the graph's coordinates. */
internal fun AppUnderTest.dragOnGraph(x0: Float, y0: Float, x1: Float, y1: Float) =
    drag(graph.parent as ViewGroup, x0 + graph.left, y0 + graph.top, x1 + graph.left, y1 + graph.top)
