/*
 * Draws a time-against-pressure line graph onto an Android Canvas from samples kept in a
 * lock-guarded list sorted by time. Callers feed samples through values, insertValue or
 * clearValues, then set width, height and the time window, and may fix the pressure range before
 * calling draw. draw works out margins from text metrics and reports them through the measure
 * callback. It then draws the axes and the time and pressure labels, and finally strokes the
 * clipped line, updating plotAreaRect as it goes. While either stored pressure bound is negative,
 * the range comes from the samples, rounded outward to PRESSURE_STEP.
 */
package jp.co.meldatra.android.air_fix

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.format.DateFormat
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * lineWidth is shared by the data line, the axis lines and the dashed min/max guide lines.
 */
internal class GraphDrawer(
    private val lineWidth: Float,
    private val timeTextSize: Float,
    private val pressureTextSize: Float
): IGraphContent {
    constructor(resources: Resources): this(
        resources.getDimension(R.dimen.graph_line_width),
        resources.getDimension(R.dimen.graph_text_size),
        resources.getDimension(R.dimen.graph_pressure_text_size)
    )

    /**
     * draw takes these as the full drawing size in pixels rather than asking the Canvas, so they
     * must be set before drawing.
     */
    var width = 0
    var height = 0

    private val internalValues = mutableListOf<PressureValue>()
    /**
     * The getter hands out a copy made under the lock, so callers can iterate without holding it.
     * The setter replaces the contents and sorts them ascending by time, which is the order
     * insertValue and getValuesInRange depend on.
     */
    override var values: List<PressureValue>
        get() = synchronized(internalValues) {
            internalValues.toList()
        }
        set(values) {
            synchronized(internalValues) {
                internalValues.clear()
                internalValues.addAll(values)
                internalValues.sortBy { it.time }
            }
        }
    /**
     * Milliseconds, compared with System.currentTimeMillis in draw. A start of 0 means the first
     * draw anchors the window to the current time and stores it.
     */
    override var timeRange = 20_000L
    override var timeRangeStart = 0L
    private val timeRangeEnd
        get() = timeRangeStart + timeRange
    /**
     * A negative value marks the bound as automatic. While automatic, the getter derives the bound
     * from all stored samples, not only those in the window.
     */
    private var _pressureRangeBottom = -1f
    override var pressureRangeBottom: Float
        get() = if(_pressureRangeBottom < 0) pressureRangeBottomFromMin(values.minByOrNull { it.pressure }?.pressure ?: 0f) else _pressureRangeBottom
        set(value) {
            _pressureRangeBottom = value
        }
    private var _pressureRangeTop = -1f
    override var pressureRangeTop: Float
        get() = if(_pressureRangeTop < 0) pressureRangeTopFromMax(values.maxByOrNull { it.pressure }?.pressure ?: 0f) else _pressureRangeTop
        set(value) {
            _pressureRangeTop = value
        }
    private val isPressureRangeAuto: Boolean
        get() =_pressureRangeBottom < 0 || _pressureRangeTop < 0
    private val valuesToDraw
        get() = getValuesInRange(true)

    /**
     * Example with PRESSURE_STEP 0.5: a minimum of 3.7 gives floor(7.4)=7, so the bottom is 3.5. A
     * maximum of 3.7 gives ceil(7.4)=8, so the top is 4.0.
     */
    private fun pressureRangeBottomFromMin(pressure: Float): Float =
        (floor(pressure / PRESSURE_STEP).roundToInt() * PRESSURE_STEP)

    private fun pressureRangeTopFromMax(pressure: Float): Float =
        (ceil(pressure / PRESSURE_STEP).roundToInt() * PRESSURE_STEP)

    /**
     * forDrawing widens the slice by one sample on each side so the line runs to the plot edges
     * instead of stopping at the first and last in-range points. The overhang is clipped away in
     * draw. Both indices are clamped to the list bounds, and an inverted or empty span gives an
     * empty list, as when every sample lies before or after the range.
     */
    private fun getValuesInRange(forDrawing: Boolean = false) = values.let { values ->
        val additionalValues = if(forDrawing) 1 else 0
        // Example with times [10,20,30,40] and a window of 15..35: unpadded, start=1 and end=3
        // give [20,30]. Padded, start=0 and end=4 give all four samples.
        val start = values.indexOfFirst { timeRangeStart <= it.time }.let { if(it < 0) values.size else it - additionalValues }.let { if(it < 0) 0 else it }
        val end = values.indexOfLast { it.time <= timeRangeEnd }.let { if(it < 0) 0 else it + additionalValues + 1 }.let { if(it > values.size) values.size else it }
        if(start >= 0 && end >= 0 && start < end) values.subList(start, end) else listOf()
    }

    private val linePaint = Paint().also {
        it.strokeWidth = lineWidth
        it.style = Paint.Style.STROKE
        it.color = Color.rgb(103, 247, 242)
        it.isAntiAlias = true
    }
    private val linePath = Path()

    private val timeTextPaint = Paint().also {
        it.color = Color.WHITE
        it.textSize = timeTextSize
        it.textAlign = Paint.Align.CENTER
        it.isAntiAlias = true
    }

    private val pressureTextPaint = Paint().also {
        it.color = Color.WHITE
        it.textSize = pressureTextSize
        it.textAlign = Paint.Align.RIGHT
        it.isAntiAlias = true
    }

    private val axisLinePaint = Paint().also {
        it.strokeWidth = lineWidth
        it.style = Paint.Style.STROKE
        it.color = Color.WHITE
        it.isAntiAlias = true
    }
    private val pressureAxisPath = Path()

    private val maxMinLinePath = Path()
    private val maxMinLinePaint = Paint().also {
        it.color = Color.WHITE
        it.style = Paint.Style.STROKE
        it.strokeWidth = lineWidth
        it.strokeCap = Paint.Cap.SQUARE
        // Dashes and gaps are each five stroke widths long.
        it.pathEffect = DashPathEffect(floatArrayOf(it.strokeWidth * 5, it.strokeWidth * 5), 0f)
        it.isAntiAlias = true
    }

    var plotAreaRect: RectF = RectF()
        private set

    /**
     * The new sample goes before the first one that is strictly later, so it lands after any
     * samples with the same time. If no later sample exists, it is appended. For times
     * [10,20,20,30], inserting 20 puts it at index 3.
     */
    override fun insertValue(time: Long, pressure: Float) {
        synchronized(internalValues) {
            val index = internalValues.indexOfFirst { it.time > time }
            val value = PressureValue(time, pressure)
            if (index >= 0) {
                internalValues.add(index, value)
            } else {
                internalValues.add(value)
            }
        }
    }

    override fun clearValues() {
        synchronized(internalValues) {
            internalValues.clear()
        }
    }

    /**
     * Only samples inside the window are used, without padding. With no samples the min and max
     * count as 0. The bottom is clamped to bottomMin and then to no more than topMax-rangeMin. The
     * top is clamped to no more than topMax and then raised to at least bottomMin+rangeMin.
     * Example with bottomMin 0, topMax 10, rangeMin 2 and samples from 3.2 to 4.1: bottom 3.0, top
     * 4.5.
     */
    override fun setPressureRangeForCurrentTimeRange(bottomMin: Float, topMax: Float, rangeMin: Float) {
        getValuesInRange().let { values ->
            pressureRangeBottom = pressureRangeBottomFromMin(values.minByOrNull { it.pressure }?.pressure ?: 0f)
            if (pressureRangeBottom < bottomMin) {
                pressureRangeBottom = bottomMin
            }
            if (pressureRangeBottom > (topMax - rangeMin)) {
                pressureRangeBottom = (topMax - rangeMin)
            }
            pressureRangeTop = pressureRangeTopFromMax(values.maxByOrNull { it.pressure }?.pressure ?: 0f)
            if (pressureRangeTop > topMax) {
                pressureRangeTop = topMax
            }
            if (pressureRangeTop < (bottomMin + rangeMin)) {
                pressureRangeTop = (bottomMin + rangeMin)
            }
        }
    }

    /**
     * The Float that measure returns is ignored. A null canvas draws nothing.
     */
    fun draw(canvas: Canvas?, measure: ((leftMargin: Float, topMargin: Float, graphWidth: Float, graphHeight: Float, totalWidth: Float, totalHeight: Float) -> Float)?) {
        canvas ?: return

        val totalWidth = width.toFloat()
        val totalHeight = height.toFloat()
        val timeRange = timeRange
        // Writing the start back fixes the window for later frames and for getValuesInRange.
        val timeRangeStart =
            if(timeRangeStart == 0L) System.currentTimeMillis().also { timeRangeStart = it } else timeRangeStart
        val timeRangeEnd = timeRangeEnd
        val pressureRangeBottom = pressureRangeBottom
        val pressureRangeTop = pressureRangeTop

        val pressureTextPadding = pressureTextPaint.textSize * 0.3f
        // Sample strings set how much width the pressure labels and the time labels get. The right
        // margin is one full time-label width, so there is room for the end time centred on the
        // right axis.
        val pressureLabelWidth = pressureTextPaint.measureText("99.9")
        val leftMargin = pressureLabelWidth + pressureTextPadding * 2
        val timeLabelWidth = timeTextPaint.measureText("99:99")
        val pressureLabelHeight = pressureTextPaint.fontMetrics.let { it.bottom - it.top }
        // Half a label height lets a label centred on the top edge of the plot fit above it.
        val topMargin = pressureLabelHeight / 2
        val timeTextPadding = timeTextPaint.textSize * 0.3f
        val bottomMargin = timeTextPaint.fontMetrics.let { it.bottom - it.top } + timeTextPadding * 2
        val graphWidth = totalWidth - leftMargin - timeLabelWidth
        val graphHeight = totalHeight - bottomMargin - topMargin

        measure?.invoke(
            leftMargin,
            topMargin,
            graphWidth,
            graphHeight,
            totalWidth,
            totalHeight
        )

        pressureAxisPath.let { path ->
            path.reset()
            // (left, top) - (left, bottom)
            path.moveTo(leftMargin, topMargin)
            path.lineTo(leftMargin, topMargin + graphHeight)
            // (right, top) - (right, bottom)
            path.moveTo(leftMargin + graphWidth, topMargin)
            path.lineTo(leftMargin + graphWidth, topMargin + graphHeight)
            canvas.drawPath(path, axisLinePaint)
        }

        // Pressure labels are right-aligned, so this is their right edge
        val kgfLabelRight = leftMargin - pressureTextPadding
        // Subtracting half of (bottom+top) from the midline puts the baseline where the text is
        // centred vertically on the plot.
        val kgfLabelY = pressureTextPaint.fontMetrics.let { graphHeight / 2 + topMargin - (it.bottom + it.top) / 2 }
        canvas.drawText("kgf", kgfLabelRight, kgfLabelY, pressureTextPaint)
        // ascent is negative, so subtracting it moves the baseline down until the top of the text
        // sits just below the plot.
        val timeLabelY = timeTextPadding + topMargin + graphHeight - timeTextPaint.fontMetrics.ascent
        canvas.drawText(DateFormat.format("kk:mm:ss", timeRangeStart).toString(), leftMargin, timeLabelY, timeTextPaint)
        canvas.drawText(DateFormat.format("kk:mm:ss", timeRangeEnd).toString(), leftMargin + graphWidth, timeLabelY, timeTextPaint)

        // The axes, the unit and the time labels are already drawn, so an empty window still shows
        // a framed, empty plot.
        getValuesInRange().let { values ->
            if(values.isEmpty()) {
                return
            }

            val minPressure = values.minByOrNull { it.pressure }
            val maxPressure = values.maxByOrNull { it.pressure }
            // In auto mode both bounds are recomputed from the in-range samples only, and they
            // replace the getters' all-sample values for this frame.
            val pressureRangeBottomTmp = if (isPressureRangeAuto) pressureRangeBottomFromMin(minPressure?.pressure ?: 0f) else pressureRangeBottom
            // A flat line on a step (all 0, say) gets one step above it, so the span is never zero.
            val pressureRangeTopTmp = if (isPressureRangeAuto) max(pressureRangeTopFromMax(maxPressure?.pressure ?: 0f), pressureRangeBottomTmp + PRESSURE_STEP) else pressureRangeTop

            // Example: a graphWidth of 400 over a 20000 ms range gives 0.02 px per ms, so a sample
            // 5000 ms after the start sits 100 px right of leftMargin.
            val timeScale = graphWidth / timeRange
            val pressureScale = graphHeight / (pressureRangeTopTmp - pressureRangeBottomTmp)

            fun calcX(time: Long): Float = leftMargin + (time - timeRangeStart) * timeScale

            // Y is inverted so that the bottom of the range maps to the bottom edge of the plot
            // and higher pressures are drawn higher.
            fun calcY(pressure: Float): Float = topMargin + graphHeight - (pressure - pressureRangeBottomTmp) * pressureScale

            if(isPressureRangeAuto) {
                maxMinLinePath.reset()
                minPressure?.let {
                    val y = calcY(it.pressure)
                    maxMinLinePath.moveTo(leftMargin, y)
                    maxMinLinePath.lineTo(calcX(it.time), y)
                    // Rounds to hundredths before formatting: 3.456 → 346 → 3.46.
                    val label = ((it.pressure * 100).roundToInt() / 100f).let { "%.2f".format(it) }
                    // The minimum label follows its guide line but is pushed down to at least one
                    // label height below "kgf". The maximum label is held at least one height
                    // above it, so neither overlaps the unit.
                    canvas.drawText(label, kgfLabelRight, max(y - topMargin - pressureTextPaint.fontMetrics.ascent, kgfLabelY + pressureLabelHeight), pressureTextPaint)
                }
                maxPressure?.let {
                    val y = calcY(it.pressure)
                    maxMinLinePath.moveTo(leftMargin, y)
                    maxMinLinePath.lineTo(calcX(it.time), y)
                    val label = ((it.pressure * 100).roundToInt() / 100f).let { "%.2f".format(it) }
                    canvas.drawText(label, kgfLabelRight, min(y - topMargin - pressureTextPaint.fontMetrics.ascent, kgfLabelY - pressureLabelHeight), pressureTextPaint)
                }
                canvas.drawPath(maxMinLinePath, maxMinLinePaint)
            }
            else {
                // With a fixed range, the top value hangs just below the top edge and the bottom
                // value sits just above the bottom edge.
                canvas.drawText(
                    "%.1f".format(pressureRangeTop),
                    kgfLabelRight,
                    calcY(pressureRangeTop) - pressureTextPaint.fontMetrics.ascent,
                    pressureTextPaint
                )
                canvas.drawText(
                    "%.1f".format(pressureRangeBottom),
                    kgfLabelRight,
                    calcY(pressureRangeBottom) - pressureLabelHeight - pressureTextPaint.fontMetrics.ascent,
                    pressureTextPaint
                )
            }

            // This is the padded slice, taken from a fresh snapshot, so the line extends past both
            // plot edges until it is clipped.
            val valuesToDraw = valuesToDraw
            linePath.reset()
            linePath.moveTo(calcX(valuesToDraw[0].time), calcY(valuesToDraw[0].pressure))
            valuesToDraw.drop(1).forEach {
                linePath.lineTo(calcX(it.time), calcY(it.pressure))
            }

            // プロットエリアパラメータ設定
            plotAreaRect.set(
                leftMargin + (axisLinePaint.strokeWidth / 2),
                topMargin,
                leftMargin + graphWidth - (axisLinePaint.strokeWidth / 2),
                topMargin + graphHeight
            )
            // グラフをクリッピングして描画
            canvas.let {
                // The clip spans the full height but is inset by half an axis stroke on each side,
                // so the line never paints over the vertical axes.
                val clipRect = RectF(plotAreaRect.left, 0f, plotAreaRect.right, totalHeight)
                it.save()
                it.clipRect(clipRect)
                it.drawPath(linePath, linePaint)
                it.restore()
            }
        }
    }

    companion object {
        /**
         * Sets the rounding grain for automatic bounds and the minimum automatic span.
         */
        private val PRESSURE_STEP = 0.5f
    }
}
