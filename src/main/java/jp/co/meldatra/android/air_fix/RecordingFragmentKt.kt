package jp.co.meldatra.android.air_fix

import android.os.Handler
import android.os.Looper

import java.util.Timer

/** 一時保存ファイル名 */
private val TemporaryValuesFileName: String = "TemporaryValues.dat"

/**
 * 許可されないファイル名の文字
 */
private val ProhibitedCharacters = "<>:*?\"/\\|_"

/** 判定開始時間 */
var JudgeStartTime: Long = 0L

var VerticalSeekBarFlag = false

/** SeekBar用のTimer */
internal var mSeekBarTimer: Timer? = null

/** 保存用のキー */
internal val Key = object {
    // These strings are the save keys themselves, so changing one hides values saved earlier.
    val IsShowingDeviceSettingsAlert = "IsShowingDeviceSettingsAlert"
    val IsActive= "IsActive"

    /** 測定中フラグ */
    val IsRecording= "IsRecording"

    /** ファイル保存済みフラグ 1度保存済みか否か*/
    val IsSaved= "IsSaved"

    val ConnectedDeviceAddress= "ConnectedDeviceAddress"
    val PatientID= "PatientID"
    val PatientName= "PatientName"
}

/** ダイアログのタグ用定数 */
internal val DialogTag = RecordingDialogTags()

/** パーミッション要求コード */
internal val PermissionRequestCode = object {
    // The codes must stay distinct so permission results can be told apart.
    val Location = 1000
    val Storage = 1001
}

/** SeekBarOperation */
var SeekBarHigh_position= 40
var SeekBarLow_position= 20

/** mSeekBarHandler = SeekBar操作を実行するHandler */
internal val mSeekBarHandler = Handler(Looper.getMainLooper())
