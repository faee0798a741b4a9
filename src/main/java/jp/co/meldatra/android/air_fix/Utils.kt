/*
 * Shared helpers: date formatting and parsing for file names and for record lines, debug-only
 * logging, a lambda-based SeekBar listener, and conversion between pressure and SeekBar progress.
 * Progress counts steps of PressureRangeInterval above PressureRangeBottomMin. The two date
 * formatters are single shared SimpleDateFormat instances with Locale.US and the default time
 * zone.
 */
package jp.co.meldatra.android.air_fix

import android.util.Log
import android.widget.SeekBar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

/**
 * 記録日時のフォーマット
 */
const val RecordDateFormatText = "yyyy/MM/dd HH:mm:ss.SSS"
/** PressureRangeMinimum = 圧範囲の最小値 */
const val PressureRangeMinimum = 1.0f
/** PressureRangeTopMax = 圧範囲上限の最大値 */
const val PressureRangeTopMax  = 10.0f
/** PressureRangeBottomMin = 圧範囲下限の最小値 */
const val PressureRangeBottomMin  = 0.0f
/** PressureRangeInterval = 間隔 */
const val PressureRangeInterval  = 0.5f

/** TimeRangeSecMinimum = 時間範囲(秒)の最小値 */
const val TimeRangeSecMinimum  = 60

/**
 * ファイル保存時のファイル名等で使う日付フォーマッタ
 */
private val fileNameDateFormatter =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

/**
 * 引数の時間からフォーマットされた時間文字列を返します
 * @param [time] フォーマットする時間
 */
fun Long.formatFileNameDate(): String {
    // The receiver is epoch milliseconds. The output has second precision, so milliseconds are
    // dropped.
    return fileNameDateFormatter.format(Date(this))
}

/**
 * ファイル保存時のファイル名等で使う日付文字列からDateインスタンスを返します
 * @param [text] ファイル保存時のデフォルトでのファイル名
 */
fun parseFileNameDate(text: String): Date {
    // Throws ParseException when the start of text does not match the pattern. Any text after a
    // match is ignored.
    return fileNameDateFormatter.parse(text)!!
}

/**
 * データを出力するときに使う日付フォーマッタ
 * ファイル名等で使う日付フォーマットと異なるので、フォーマッタを別に定義した
 */
private val recordDateFormatter =
        SimpleDateFormat(RecordDateFormatText, Locale.US)

/**
 * 引数の時間からフォーマットされた時間文字列を返します
 * @param [date] フォーマットする時間
 */
fun formatRecordDate(date: Date): String {
    // The pattern keeps milliseconds, unlike the file-name format. TestModeLineParser reads the
    // first CSV field back with parseRecordDate.
    return recordDateFormatter.format(date)
}

/**
 * 日付文字列からDateインスタンスを返します
 * @param [text] 日付文字列
 */
fun parseRecordDate(text: String): Date {
    return recordDateFormatter.parse(text)!!
}

/****
 * Logging functions
 */
/**
 * ログ出力を行います
 * @param log ログに設定する文字列
 * @param tag ログに設定するタグ
 */
fun debugLog(log: String?, tag: String = "Air-Fix") {
    // Logs nothing in release builds. The current thread id is appended so that entries from
    // different threads can be told apart.
    if (BuildConfig.DEBUG) {
        val thread: Thread = Thread.currentThread()
        Log.d(tag, "$log, [TID:${thread.id}]")
    }
}

/**
 * SeekBarの進捗変更時に実行する処理を設定します
 */
fun SeekBar.setOnProgressChangeListener(listener: (seekBar: SeekBar, progress: Int, fromUser: Boolean) -> Unit) {
    // Replaces any listener set before. Only progress changes are forwarded; touch start and stop
    // are ignored.
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = listener(seekBar, progress, fromUser)
        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    })
}

/**
 * 圧の値をProgressの値に変換します
 */
internal fun pressureToProgress(pressure: Float): Int {
    // Pressure snaps to the nearest 0.5 step. For example, 2.3 gives 4.6, which rounds to progress
    // 5, and 10.0 gives 20.
    return ((pressure - PressureRangeBottomMin) / PressureRangeInterval).roundToInt()
}

/**
 * Progressの値を圧の値に変換します
 */
internal fun progressToPressure(progress: Int?): Float? {
    // A null progress gives null. Progress 5 gives 2.5.
    return progress?.times(PressureRangeInterval)?.plus(PressureRangeBottomMin)
}
