/*
 * Displays a pressure-over-time graph and lets the user drag it sideways to move the visible time
 * window. Data and range changes are forwarded to a GraphDrawer, which renders into a fresh bitmap
 * on a single background thread. onDraw only copies the last finished bitmap onto the canvas.
 * Horizontal drags inside the plot area shift timeRangeStart, kept within the recorded data, and
 * then trigger a new render.
 */
package jp.co.meldatra.android.air_fix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 圧力レンジ1辺の値
 */
private const val pressureRangeUnit : Float = 0.5f

class PressureGraphView : View, IGraphContent {
    /**
     * Passed unchanged to graphDrawer.draw on the render thread, once per render.
     */
    var seekBarListner: ((Float, Float, Float, Float, Float, Float) -> Float)? = null
    private val gestureDetector: GestureDetector
    private val graphMatrix: Matrix = Matrix()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal var graphBitmap: Bitmap? = null

    internal var isDrawingGraph = false

    internal var shouldDrawGraph = false

    internal val graphDrawer: GraphDrawer


    var isScrollEnabled = true

    /**
     * Creates the view's GraphDrawer from the context's resources, with a default style of 0.
     */
    constructor(context: Context, attr: AttributeSet) : this(context, attr, 0, GraphDrawer(context.resources))

    private constructor(context: Context, attr: AttributeSet, defStyle: Int, graphDrawer: GraphDrawer) : super(context, attr, defStyle) {
        this.graphDrawer = graphDrawer
        gestureDetector = GestureDetector(context, ScrollDetectorListener())
    }

    override fun insertValue(time: Long, pressure: Float) {
        graphDrawer.insertValue(time, pressure)
        requestUpdate()
    }

    override fun clearValues() {
        graphDrawer.clearValues()
        requestUpdate()
    }

    /**
     * Before the first render finishes there is no bitmap, so this asks for one instead of
     * drawing.
     */
    override fun onDraw(canvas: Canvas?) {
        val bitmap = graphBitmap
        if (bitmap == null) {
            requestUpdate()
        } else {
            canvas?.drawBitmap(bitmap, graphMatrix, null)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The detector takes the event when it reports a gesture, such as a scroll. Other events
        // go to the default View handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Renders on the single background thread. Calls made while a render runs only set
     * shouldDrawGraph, so any number of them collapse into one more render afterwards. Before the
     * view is laid out there is nothing to render into; its first onDraw asks again.
     */
    fun requestUpdate() {
        if (isDrawingGraph) {
            shouldDrawGraph = true
        } else if (width > 0 && height > 0) {
            isDrawingGraph = true
            // The size is read here, on the view's thread, before the work is handed to the
            // background thread.
            graphDrawer.width = width
            graphDrawer.height = height
            executor.execute(object : Runnable {
                override fun run() {
                    // Each render gets a new bitmap, and graphBitmap is replaced only once drawing
                    // is done. onDraw therefore never shows a half-drawn graph.
                    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas: Canvas = Canvas(bitmap)
                    graphDrawer.draw(canvas, seekBarListner)
                    graphBitmap = bitmap
                    isDrawingGraph = false
                    // invalidate and the follow-up render run back on the view's thread through
                    // post, which keeps them while the view is detached.
                    post(object : Runnable {
                        override fun run() {
                            invalidate()
                            if (shouldDrawGraph) {
                                shouldDrawGraph = false
                                requestUpdate()
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * The range and value setters below do not re-render by themselves. Callers must call
     * requestUpdate afterwards.
     */
    override var pressureRangeBottom: Float
        get() {
            return graphDrawer.pressureRangeBottom
        }
        set(value) {
            graphDrawer.pressureRangeBottom = value
        }

    override var pressureRangeTop: Float
        get() {
            return graphDrawer.pressureRangeTop
        }
        set(value) {
            graphDrawer.pressureRangeTop = value
        }

    override var timeRange: Long
        get() {
            return graphDrawer.timeRange
        }
        set(value) {
            graphDrawer.timeRange = value
        }

    override var timeRangeStart: Long
        get() {
            return graphDrawer.timeRangeStart
        }
        set(value) {
            graphDrawer.timeRangeStart = value
        }

    override var values: List<PressureValue>
        get() {
            return graphDrawer.values
        }
        set(value) {
            graphDrawer.values = value
        }

    override fun setPressureRangeForCurrentTimeRange(bottomMin: Float, topMax: Float, rangeMin: Float) {
        graphDrawer.setPressureRangeForCurrentTimeRange(bottomMin, topMax, rangeMin)
    }

    private inner class ScrollDetectorListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on the down event keeps the rest of the gesture coming, so onScroll can
         * fire.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            // Returns false when scrolling is off, the graph has no data, or an event is missing.
            if (e1 != null && e2 != null && isScrollEnabled && values.isNotEmpty()) {
                if (!graphDrawer.plotAreaRect.contains(e1.x, e1.y) || !graphDrawer.plotAreaRect.contains(e2.x, e2.y)) {
                    // ignore scroll unless both points are within the plot area
                } else {
                    // This is pixels per time unit. With a 600 px plot and a timeRange of 60000,
                    // the ratio is 0.01, so a 30 px drag gives an offset of 3000. A positive
                    // distanceX (finger moving left) moves the window later in time.
                    val timeRatio: Float = graphDrawer.plotAreaRect.width() / timeRange
                    val timeOffset: Long = (distanceX / timeRatio).toLong()
                    val startTime = values.first().time
                    val endTime = values.last().time

                    // When all the data already fits in the window, the start is left as it is.
                    if (endTime - startTime > timeRange) {
                        timeRangeStart = timeRangeStart + timeOffset
                        if (values.isNotEmpty()) {
                            // The start is clamped so the window stays inside the data. With data
                            // from 0 to 100000 and a range of 60000, the start stays between 0 and
                            // 40000.
                            timeRangeStart = Math.max(startTime, timeRangeStart)
                            timeRangeStart = Math.min(endTime - timeRange, timeRangeStart)
                        }
                    }
                    // A render is requested even when the start did not change.
                    requestUpdate()
                }
            } else {
                return false
            }
            return true
        }
    }
}
