/*
 * Lays out the High and Low VerticalSeekBar over the graph area in RecordingFragment's view, and
 * places the four range labels to the left of the graph, using the margins and sizes passed in.
 * Both bars get the graph's width and a height 50 larger. They get opposite dy offsets through
 * Set_dy. Every lookup goes through view!! and activity!!, so it must be invoked only while the
 * fragment has a view and is attached. Once the layout params are changed, it posts a
 * SeekBarLayoutRunnable built from itself to the UI thread.
 */
package jp.co.meldatra.android.air_fix

import android.util.Log
import android.view.ViewGroup
import android.widget.TextView

/**
 * グラフの位置と大きさに合わせてSeekBarと範囲表記のレイアウトを調整する
 */
internal class SeekBarLayoutLambda(val recordingFragment: RecordingFragment) : (Float, Float, Float, Float, Float, Float) -> Float {
    override fun invoke(left_margin: Float, top_margin: Float, graphWidth: Float, graphHeight: Float, view_Width: Float, view_height: Float): Float {

    //①SeekBar(VerticalSeekBarHigh/VerticalSeekBarLow)のゼロ位置をオフセットするためdy(setY処理)にマイナスの値を設定
            val dy_posMinus: Int = -((graphWidth - graphWidth.toInt() * 0.01).toInt() / 2)

            // The Low bar gets the same offset as the High bar with the sign flipped. For
            // graphWidth 400: 400 - 4.0 = 396, halved to 198, so High gets -198 and Low gets +198.
            val dy_posPlus: Int = -dy_posMinus

            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).Set_dy(dy_posMinus)
            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).layoutParams.width = graphWidth.toInt()
            // The extra 50 and the top margin reduced by 25 make each bar reach 25 past both edges
            // of the graph. With graphHeight 600 and top_margin 100, the bar spans 75 to 725
            // around a graph spanning 100 to 700.
            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).layoutParams.height = graphHeight.toInt()+50
            var wmargin = recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins(left_margin.toInt(), top_margin.toInt()-25, 0, 0)

            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).Set_dy(dy_posPlus)
            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).layoutParams.width = graphWidth.toInt()
            recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).layoutParams.height = graphHeight.toInt()+50
            wmargin = recordingFragment.view!!.findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins(left_margin.toInt(), top_margin.toInt()-25, 0, 0)


            // Labels are placed by quarters of the whole view height, not of the graph. With
            // view_height 800, the High title sits at 160 and its value at 200, and the Low title
            // at 560 and its value at 600. All four labels are 130 left of the graph's left edge.
            val graphQuartery: Float = view_height / 4

            //High範囲表記はグラフ上側に配置
            wmargin = recordingFragment.view!!.findViewById<TextView>(R.id.View_title_High).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins((left_margin.toInt()-130), (graphQuartery.toInt()-40), 0, 0)

            wmargin = recordingFragment.view!!.findViewById<TextView>(R.id.View_High).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins((left_margin.toInt()-130), (graphQuartery.toInt()), 0, 0)

            //Low範囲表記はグラフ下側に配置
            wmargin = recordingFragment.view!!.findViewById<TextView>(R.id.View_title_Low).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins((left_margin.toInt()-130), (graphQuartery.toInt()*3-40), 0, 0)

            wmargin = recordingFragment.view!!.findViewById<TextView>(R.id.View_Low).layoutParams as ViewGroup.MarginLayoutParams
            wmargin.setMargins((left_margin.toInt()-130), (graphQuartery.toInt()*3), 0, 0)

            recordingFragment.activity!!.runOnUiThread(SeekBarLayoutRunnable(this))

            // The result is just the int that Log.d returns, converted to Float; the layout work
            // above is the real effect.
            return Log.d("Air-Fix", ":graphHeight-----------------------\n" + graphHeight).toFloat()
        }
    }
