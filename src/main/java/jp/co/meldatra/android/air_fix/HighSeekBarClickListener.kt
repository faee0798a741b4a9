/*
 * Toggles edit mode of the high threshold bar. Clicks are ignored while the low bar is enabled,
 * and the low listener does the same in reverse. Enabling raises the bar, swaps in the active
 * thumb, paints both high labels red and schedules a HighSeekBarResetTask five seconds out on the
 * shared mSeekBarTimer. A click while the bar is already enabled calls seekbarInvalidate at once.
 */
package jp.co.meldatra.android.air_fix

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Timer

internal class HighSeekBarClickListener constructor(val fragment: RecordingFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val seek_bar_low = fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
        if(true == seek_bar_low.isEnabled) {
            //押せないようにする
            return
        }

        val seek_bar_high = fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
        if(seek_bar_high.isEnabled) {
            fragment.seekbarInvalidate()
            // Cancel the pending reset so its task does not run later.
            if(mSeekBarTimer != null) {
                mSeekBarTimer!!.cancel()
                mSeekBarTimer = null
            }
        }else {
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).bringToFront()
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).isEnabled = true
            fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).thumb =
                ResourcesCompat.getDrawable(
                    fragment.resources,
                    R.drawable.custom_seekbar_high_true,
                    null
                )

            fragment.requireView().findViewById<TextView>(R.id.View_title_High).setTextColor(Color.parseColor("#FF0000"))
            fragment.requireView().findViewById<TextView>(R.id.View_High).setTextColor(Color.parseColor("#FF0000"))

            // mSeekBarTimer is also written by the low listener.
            mSeekBarTimer = Timer()
            mSeekBarTimer!!.schedule(HighSeekBarResetTask(this), 5000)
        }
    }
}
