/*
 * Contract for graph content: a time range and its start, a pressure range, and PressureValue
 * samples that can be inserted or cleared.
 */
package jp.co.meldatra.android.air_fix

interface IGraphContent {
    var timeRange: Long
    var timeRangeStart: Long
    var pressureRangeTop: Float
    var pressureRangeBottom: Float
    var values: List<PressureValue>
    fun insertValue(time: Long, pressure: Float)
    fun clearValues()
    fun setPressureRangeForCurrentTimeRange(bottomMin: Float, topMax: Float, rangeMin: Float)
}
