package jp.co.meldatra.android.air_fix

import android.view.View

/**
 * Runs on the UI thread after [SeekBarLayoutLambda] has set the layout params of the threshold
 * bars and their labels, and lays them out again so that the new params take effect.
 */
internal class SeekBarLayoutRunnable(private val seekBarLayoutLambda: SeekBarLayoutLambda) : Runnable {
    override fun run() {
        val view = seekBarLayoutLambda.recordingFragment.view ?: return
        listOf(
            R.id.VerticalSeekBarHigh, R.id.VerticalSeekBarLow,
            R.id.View_title_High, R.id.View_High, R.id.View_title_Low, R.id.View_Low
        ).forEach { view.findViewById<View>(it)?.requestLayout() }
    }
}
