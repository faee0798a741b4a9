/*
 * Keeps two seek bars, a pressure graph and a range label in step. Dragging either bar converts
 * its progress to a pressure, clamps it, stores it in the graph, and pushes the other bar when the
 * two get closer than PressureRangeMinimum. The constructor sizes both bars to PressureRangeTopMax
 * and sets them to the graph's current range, so the graph's range should be set before this is
 * built. Every collaborator is nullable, and each step skips what is missing.
 */
package jp.co.meldatra.android.air_fix

import android.widget.SeekBar
import android.widget.TextView

class GraphRangeSeekBarChangeListener(
    private val graphView: PressureGraphView?,
    private val pressureTopSeekBar: SeekBar?,
    private val pressureBottomSeekBar: SeekBar?,
    private val pressureRangeTextView: TextView?
) : SeekBar.OnSeekBarChangeListener {

    init {

        val pressureMax = pressureToProgress(PressureRangeTopMax)
        pressureBottomSeekBar?.max = pressureMax
        pressureTopSeekBar?.max = pressureMax

        graphView?.let {
            pressureBottomSeekBar?.progress = pressureToProgress(it.pressureRangeBottom)
            pressureTopSeekBar?.progress = pressureToProgress(it.pressureRangeTop)
        }

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        // Progress set from code, including the corrections below, arrives with fromUser false and
        // returns here. This keeps one bar's correction from re-running this handler for the other
        // bar.
        if (!fromUser || seekBar == null) return

        if (seekBar == pressureTopSeekBar) {

            // If progressToPressure yields null, the graph's current top is used, then
            // PressureRangeTopMax.
            var pressureTop =
                    progressToPressure(progress) ?: graphView?.pressureRangeTop ?: PressureRangeTopMax

            if (pressureTop < PressureRangeMinimum) {
                pressureTop = PressureRangeMinimum
                pressureTopSeekBar?.progress = pressureToProgress(pressureTop)
            }

            graphView?.pressureRangeTop = pressureTop

            var pressureBottom =
                    progressToPressure(pressureBottomSeekBar?.progress) ?: graphView?.pressureRangeBottom ?: PressureRangeBottomMin

            if (pressureBottomSeekBar != null) {
                // This keeps the bottom at least PressureRangeMinimum below the top and moves the
                // bottom thumb to match. When the bottom bar is absent, the graph's bottom is left
                // unchanged.
                if (pressureBottom > pressureTop - PressureRangeMinimum) {
                    pressureBottom = pressureTop - PressureRangeMinimum
                    pressureBottomSeekBar.progress = pressureToProgress(pressureBottom)
                }

                graphView?.pressureRangeBottom = pressureBottom
            }

            graphView?.requestUpdate()

            pressureRangeTextView?.text = seekBar.context.getString(
                    R.string.pressure_range, pressureBottom, pressureTop)

        } else if (seekBar == pressureBottomSeekBar) {

            var pressureBottom = progressToPressure(progress) ?: graphView?.pressureRangeBottom ?: PressureRangeBottomMin

            // The bottom is capped at 9. For example, a drag that maps to 9.5 stores 9 and snaps
            // the thumb back to pressureToProgress(9).
            if (pressureBottom > 9f) {
                pressureBottom = 9f
                pressureBottomSeekBar?.progress = pressureToProgress(pressureBottom)
            }

            graphView?.pressureRangeBottom = pressureBottom

            var pressureTop =
                    progressToPressure(pressureTopSeekBar?.progress) ?: graphView?.pressureRangeTop ?: PressureRangeTopMax

            if (pressureTopSeekBar != null) {
                // This mirrors the top case: the top is raised to bottom plus PressureRangeMinimum
                // whenever the gap is smaller.
                if (pressureTop < pressureBottom + PressureRangeMinimum) {
                    pressureTop = pressureBottom + PressureRangeMinimum
                    pressureTopSeekBar.progress = pressureToProgress(pressureTop)
                }

                graphView?.pressureRangeTop = pressureTop
            }

            graphView?.requestUpdate()

            pressureRangeTextView?.text = seekBar.context.getString(
                    R.string.pressure_range, pressureBottom, pressureTop)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
