package jp.co.meldatra.android.air_fix

import android.widget.SeekBar

/**
 * The recording screen's listener on the pressure-range seek bars: the graph's range changes as
 * [GraphRangeSeekBarChangeListener] changes it, then the threshold bars follow the new range.
 */
internal class PressureSeekBarListener(
    val fragment: RecordingFragment,
    private val graphRangeListener: GraphRangeSeekBarChangeListener
) : SeekBar.OnSeekBarChangeListener by graphRangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        graphRangeListener.onProgressChanged(seekBar, progress, fromUser)
        fragment.activity?.runOnUiThread(PressureSyncRunnable(this))
    }
}
