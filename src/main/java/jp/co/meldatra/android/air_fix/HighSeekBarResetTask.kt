/*
 * Runs on the Timer's thread after the delay and hands seekbarInvalidate to mSeekBarHandler to
 * run.
 */
package jp.co.meldatra.android.air_fix

import java.util.TimerTask

internal class HighSeekBarResetTask(private val listener: HighSeekBarClickListener) : TimerTask() {
    override fun run() {
        mSeekBarHandler.post(object  : Runnable {
            override fun run() {
                listener.fragment.seekbarInvalidate()

            }
        })
    }
}
