package jp.co.meldatra.android.air_fix

/**
 * ダイアログのタグ
 */
class RecordingDialogTags {
    /** 保存確認アラートダイアログ用タグ */
    val saveAlert = "SaveAlert"

    /** Bluetooth設定画面への遷移を促すアラート用タグ */
    val bluetoothSettingAlert = "BluetoothSettingAlert"

    /** 位置情報設定画面への遷移を促すアラート用タグ */
    val locationSettingAlert = "LocationSettingAlert"

    /** ファイル名無効アラート用タグ */
    val invalidCharacterAlert = "InvalidCharacterAlert"

    /** 測定中断確認アラートダイアログ用タグ */
    val recordingCancelAlert = "RecordingCancelAlert"
}
