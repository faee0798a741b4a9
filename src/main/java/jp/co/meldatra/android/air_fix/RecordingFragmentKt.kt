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
var judgeStartTime: Long = 0L

var verticalSeekBarFlag = false

/** SeekBar用のTimer */
internal var mSeekBarTimer: Timer? = null

/** 保存用のキー */
internal object Key {
    // These strings are the save keys themselves, so changing one hides values saved earlier.
    val isShowingDeviceSettingsAlert = "IsShowingDeviceSettingsAlert"
    val isActive= "IsActive"

    /** 測定中フラグ */
    val isRecording= "IsRecording"

    /** ファイル保存済みフラグ 1度保存済みか否か*/
    val isSaved= "IsSaved"

    val connectedDeviceAddress= "ConnectedDeviceAddress"
    val patientID= "PatientID"
    val patientName= "PatientName"
}

/** ダイアログのタグ用定数 */
internal val DialogTag = RecordingDialogTags()

/** パーミッション要求コード */
internal object PermissionRequestCode {
    // The codes must stay distinct so permission results can be told apart.
    val location = 1000
    val storage = 1001
}

/** SeekBarOperation */
var seekBarHigh_position= 40
var seekBarLow_position= 20

/** mSeekBarHandler = SeekBar操作を実行するHandler */
internal val mSeekBarHandler = Handler(Looper.getMainLooper())
