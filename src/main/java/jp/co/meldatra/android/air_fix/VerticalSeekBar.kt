package jp.co.meldatra.android.air_fix

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A SeekBar drawn and dragged vertically, its minimum at the bottom. The bar is drawn as a
 * horizontal SeekBar whose length is this view's height, turned a quarter to the left.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet) : SeekBar(context, attrs) {

    /** How far across its width the bar is drawn from the middle; set by SeekBarLayoutLambda. */
    private var dy = 0

    private var barUpListener: (() -> Unit)? = null

    /**
     * Shifts where the bar is drawn across its width. It may be called off the UI thread, so it
     * only keeps the value for the next layout and drawing.
     */
    fun Set_dy(dy: Int) {
        this.dy = dy
    }

    /** [listener] is called when the finger lifts from the bar. */
    fun setBarUpListner(listener: () -> Unit) {
        barUpListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), dy.toFloat())
        super.onDraw(canvas)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // The thumb is placed from the bar's length, which is this view's height.
        onSizeChanged(width, height, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        // A finger put down farther across from the bar, where Set_dy places it, than the thumb's
        // width is left to the view beneath, so that each of two bars laid over each other is
        // dragged by its own thumb.
        val barX = (paddingTop + width - paddingBottom) / 2f + dy
        if (event.action == MotionEvent.ACTION_DOWN && abs(event.x - barX) > (thumb?.intrinsicWidth ?: 0)) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The track, where the thumb is drawn, runs between the paddings at the ends of the
                // bar: paddingLeft at the bottom, paddingRight at the top.
                val track = height - paddingLeft - paddingRight
                if (track > 0) {
                    val ratio = ((height - paddingLeft - event.y) / track).coerceIn(0f, 1f)
                    progress = min + (ratio * (max - min)).roundToInt()
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    barUpListener?.invoke()
                }
            }
        }
        return true
    }
}
