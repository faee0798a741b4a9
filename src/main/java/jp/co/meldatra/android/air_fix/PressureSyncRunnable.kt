/*
 * Re-syncs the two vertical threshold bars with the pressure range sliders. Both bars are first
 * set GONE, and then the shared verticalSeekBarFlag decides the rest. When the flag is true, the
 * work moves to the activity's UI thread. There each bar is checked against the range bottom*5 to
 * top*5, taken from the slider progress: a bar outside that range becomes INVISIBLE, and a bar
 * inside it is shown with its min and max set to the range. When the flag is false, both bars end
 * INVISIBLE. The fragment's onResume is called once for each bar shown, or once when the flag is
 * false.
 */
package jp.co.meldatra.android.air_fix

import android.view.View
import android.widget.SeekBar

internal class PressureSyncRunnable(private val listener: PressureSeekBarListener) : Runnable {
    override fun run() {
        // findViewById yields null when the id is absent, and then nothing is done; the low bar is
        // looked up without a check of its own.
        if (listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh) != null){
            // Both bars start GONE; the branches below set their final visibility.
            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setVisibility(View.GONE);
            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setVisibility(View.GONE);

            if (true == verticalSeekBarFlag) { // フラグがtrueの場合

                // activity!! throws if the fragment is not attached; the comparisons and range
                // changes all run inside this block.
                listener.fragment.activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Slider progress is scaled by 5 before it is compared with bar progress.
                        // Example: top 20 and bottom 8 give the range 40 to 100, so a high bar at
                        // 120 is hidden here.
                        if (listener.fragment.requireView()
                                .findViewById<SeekBar>(R.id.seek_bar_pressure_top).getProgress() * 5
                            < listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
                                .getProgress()
                        ) {
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).visibility = View.INVISIBLE
                        } else if (listener.fragment.requireView()
                                .findViewById<SeekBar>(R.id.seek_bar_pressure_bottom).getProgress() * 5
                            > listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
                                .getProgress()
                        ) {
                            // With bottom 8 (40), a high bar at 30 is hidden by this branch.
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).visibility = View.INVISIBLE
                        } else {
                            // The GONE is overwritten on the next line, so the bar ends VISIBLE.
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).visibility = View.GONE
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).visibility = View.VISIBLE

                            // The range becomes bottom*5 to top*5, e.g. 40 to 100, the same bounds
                            // the tests above just passed.
                            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
                                .setMax(listener.fragment.requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_top).getProgress() * 5)
                            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)
                                .setMin(
                                    listener.fragment.requireView()
                                        .findViewById<SeekBar>(R.id.seek_bar_pressure_bottom)
                                        .getProgress() * 5
                                )
                            // Called right after rescaling the high bar; it runs again below if
                            // the low bar is shown as well.
                            listener.fragment.onResume()
                        }

                        // The same test for the low bar with the two checks in reverse order; the
                        // result is unchanged, since a bar out of range on either side is hidden.
                        if (listener.fragment.requireView()
                                .findViewById<SeekBar>(R.id.seek_bar_pressure_bottom).getProgress() * 5
                            > listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
                                .getProgress()
                        ) {
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).visibility = View.INVISIBLE
                        } else if (listener.fragment.requireView()
                                .findViewById<SeekBar>(R.id.seek_bar_pressure_top).getProgress() * 5
                            < listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
                                .getProgress()
                        ) {
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).visibility = View.INVISIBLE
                        } else {
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).visibility = View.GONE
                            listener.fragment.requireView()
                                .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).visibility = View.VISIBLE

                            // The low bar gets the same range as the high bar, so both share
                            // bottom*5 to top*5.
                            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
                                .setMax(listener.fragment.requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_top).getProgress() * 5)
                            listener.fragment.requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)
                                .setMin(
                                    listener.fragment.requireView()
                                        .findViewById<SeekBar>(R.id.seek_bar_pressure_bottom)
                                        .getProgress() * 5
                                )
                            listener.fragment.onResume() // On Resume
                        }
                    }
                });
            } else { // フラグがfalseの場合
                // With the flag off there is no range check; INVISIBLE hides both bars but, unlike
                // GONE, keeps their space in the layout.
                listener.fragment.requireView()
                    .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).visibility = View.INVISIBLE
                listener.fragment.requireView()
                    .findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).visibility = View.INVISIBLE

                listener.fragment.onResume() // On Resume
            }//if (true == verticalSeekBarFlag)
        }    //if (null != findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh))
    }
}
