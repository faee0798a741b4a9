@file:JvmName("PressureGraphViewKt")

package jp.co.meldatra.android.air_fix

/**
 * 圧力レンジ1辺の値
 */
private const val pressureRangeUnit : Float = 0.5f
