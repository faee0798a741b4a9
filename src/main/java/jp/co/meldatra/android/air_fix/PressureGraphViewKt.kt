@file:JvmName("PressureGraphViewKt")

package jp.co.meldatra.android.air_fix

/**
 * 圧力レンジ1辺の値
 */
private const val pressureRangeUnit : Float = 0.5f

/*
 * The accessors in the form that RecordingFragment calls them.
 */
internal fun PressureGraphView.setValues(values: List<PressureValue>) {
    this.values = values
}

internal fun PressureGraphView.getTimeRange(): Long = timeRange

internal fun PressureGraphView.setPressureRangeTop(pressure: Float) {
    pressureRangeTop = pressure
}

internal fun PressureGraphView.setPressureRangeBottom(pressure: Float) {
    pressureRangeBottom = pressure
}

internal fun PressureGraphView.setSeekBarListner(listener: (Float, Float, Float, Float, Float, Float) -> Float) {
    seekBarListner = listener
}

internal var PressureGraphView.scrollEnabled: Boolean
    get() = isScrollEnabled
    set(value) {
        isScrollEnabled = value
    }
