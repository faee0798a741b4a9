/*
 * An immutable, serializable pair of a time and a pressure reading.
 */
package jp.co.meldatra.android.air_fix

import java.io.Serializable

data class PressureValue(val time: Long, val pressure: Float) : Serializable
