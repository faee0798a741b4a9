/*
 * Mirror of the high listener for the low threshold bar. Clicks are ignored while the high bar is
 * enabled. Enabling raises the low bar, swaps in its active thumb, paints both low labels red and
 * schedules a LowSeekBarResetTask five seconds out on the shared mSeekBarTimer. A click while the
 * bar is already enabled calls seekbarInvalidate at once.
 */
package jp.co.meldatra.android.air_fix

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Timer

internal class LowSeekBarClickListener constructor(val fragment: RecordingFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val seek_bar_high = fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
        if(true == seek_bar_high.isEnabled) {
            //押せないようにする
            return
        }

        val seek_bar_low = fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
        if(seek_bar_low.isEnabled) {
            fragment.seekbarInvalidate()
            // Cancel the pending reset so its task does not run later.
            if(mSeekBarTimer != null) {
                mSeekBarTimer!!.cancel()
                mSeekBarTimer = null
            }
        }else {
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).bringToFront()
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).isEnabled = true
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).thumb =
                ResourcesCompat.getDrawable(
                    fragment.resources,
                    R.drawable.custom_seekbar_low_true,
                    null
                )

            fragment.requireView().findViewById<TextView>(R.id.View_title_Low).setTextColor(Color.parseColor("#FF0000"))
            fragment.requireView().findViewById<TextView>(R.id.View_Low).setTextColor(Color.parseColor("#FF0000"))

            // The same mSeekBarTimer reference is written by the high listener.
            mSeekBarTimer = Timer()
            mSeekBarTimer!!.schedule(LowSeekBarResetTask(this), 5000)
        }
    }
}
