package jp.co.meldatra.android.air_fix

/**
 * ダイアログのタグ
 */
class RecordingDialogTags {
    /** 保存確認アラートダイアログ用タグ */
    val SaveAlert = "SaveAlert"

    /** Bluetooth設定画面への遷移を促すアラート用タグ */
    val BluetoothSettingAlert = "BluetoothSettingAlert"

    /** 位置情報設定画面への遷移を促すアラート用タグ */
    val LocationSettingAlert = "LocationSettingAlert"

    /** ファイル名無効アラート用タグ */
    val InvalidCharacterAlert = "InvalidCharacterAlert"

    /** 測定中断確認アラートダイアログ用タグ */
    val RecordingCancelAlert = "RecordingCancelAlert"
}
