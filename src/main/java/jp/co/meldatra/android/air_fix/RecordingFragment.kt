/*
 * Runs a recording screen that finds or reconnects to one pressure device, and while recording
 * turns each packet's counter into a timestamp, plots it, shows it and keeps it in a list. Before
 * scanning, a chain of checks leads the user through Bluetooth, location permission and location
 * services, with a flag in the fragment's arguments so the checks do not stack prompts. Saving
 * writes the points as CSV on a background thread, named from the patient fields. When the view
 * goes, unsaved points and patient fields are cached in the cache directory and preferences, and
 * they are restored when it is rebuilt. Two threshold bars, shared through top-level variables,
 * set a pressure band, and a counter shows how many whole seconds the pressure has stayed inside
 * it.
 */
package jp.co.meldatra.android.air_fix

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.PermissionChecker
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import jp.co.meldatra.android.air_fix.device.AirFixDevice
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.io.forEachLine
import kotlin.text.Charsets

/** 一時保存ファイル名 */
private val TemporaryValuesFileName: String = "TemporaryValues.dat"

/**
 * 許可されないファイル名の文字
 */
private val ProhibitedCharacters = "<>:*?\"/\\|_"

/** 判定開始時間 */
var judgeStartTime: Long = 0L

/**
 * True while the threshold bars, their labels, the seconds counter and the dialog button are
 * shown; addPressureValue counts time in the band only then, and seekbarInvalidate does nothing
 * while it is false. Being top-level it outlives any one view, so the list and about buttons clear
 * it before navigating away, and the next press of the line button then takes the show branch.
 */
var verticalSeekBarFlag = false

/** SeekBar用のTimer */
internal var mSeekBarTimer: Timer? = null

/** 保存用のキー */
internal object Key {
    /**
     * Keys shared by the fragment's arguments Bundle (the four flags) and the default
     * SharedPreferences (device address and patient fields); Android keeps the arguments Bundle
     * when it re-creates the fragment, while preference values persist across app starts.
     */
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
    // Request codes that onRequestPermissionsResult compares to route the answer: location resumes
    // the device-settings chain, storage retries or abandons the save.
    val location = 1000
    val storage = 1001
}

/** SeekBarOperation */
var seekBarHigh_position= 40
/**
 * Threshold bar positions in tenths of the displayed pressure, shared by the bars, the threshold
 * dialog and addPressureValue; the defaults 40 and 20 read as 4.0 and 2.0 and make the band 2.0 to
 * 4.0. The bar listeners keep high above low.
 */
var seekBarLow_position= 20

/** mSeekBarHandler = SeekBar操作を実行するHandler */
internal val mSeekBarHandler = Handler(Looper.getMainLooper())

/**
 * デバイスから圧力データを受信し、グラフの表示と記録を行う。
 */


class RecordingFragment :
    Fragment(),
    AlertDialogFragment.ResultListener {

    // Gives the fragment an empty arguments Bundle at construction, so the flag properties have
    // somewhere to write; with no Bundle their setters would do nothing and their getters would
    // read false.
    init {
        setArguments(Bundle())
    }

    // Created once in onResume and kept for the fragment's life; checkBluetoothSetting treats a
    // null scanner as Bluetooth being on.
    private var scanner: AirFixDevice.Scanner? = null
    // The one device this screen talks to; null means none is chosen, which lets startScanIfNeeded
    // reconnect or scan, while any non-null value makes it do nothing. Callbacks from other
    // devices are ignored by comparing against it.
    private var device: AirFixDevice? = null
    // True when the next handled packet must anchor the timeline; set by startRecording and after
    // the counter reaches its maximum, cleared by the first packet addPressureValue then handles.
    private var startRcv = true // 1回目か判断用
    // Counter of the last packet addPressureValue handled.
    private var lastTimeCount: UShort = UShort.MIN_VALUE
    // Counter of the anchoring packet; later counters are measured from it in 100 ms steps.
    private var startTimeCount: UShort = UShort.MIN_VALUE // 受信開始のタイマーカウント
    // Wall-clock time the anchor maps to; the anchor packet itself is placed 100 ms after it.
    private var startTimeMills: Long = 0 // 受信開始の時間
    private var recordingTextAnimator: ObjectAnimator? = null
    // Recorded points in arrival order. Assigning a new list pushes it to the graph and moves the
    // visible window so its last point sits at the right edge; adding to the list in place does
    // not run the setter, so addPressureValue feeds the graph itself through insertValue.
    private var values: MutableList<PressureValue> = mutableListOf() // 受信ポイント配列
        set(value) {
            field = value
            requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.values = value //設定ポイント配列セット（グラフ更新）
            value.lastOrNull()?.let{
                val timeEnd = it.time
                // Window start is last time minus window length; with a last point at 12:10:00.000
                // and a range of 60,000 ms the graph starts at 12:09:00.000. An empty list leaves
                // the window where it was.
                requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.timeRangeStart = timeEnd - (requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.timeRange ?: 0L)
            }
            // Called even for an empty list, so the graph is asked to update when startRecording
            // clears the points.
            requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).requestUpdate()

        }


    // True while a Bluetooth alert, a location alert or the location permission request is
    // outstanding; each check in the device-settings chain prompts only when it is false and then
    // sets it, and the dialog result, the permission result, the Bluetooth receiver or a passing
    // check clears it. Kept in arguments, so it survives re-creation and onResume does not open a
    // second prompt over the first.
    private var shouldSuppressDeviceSettingsAlert: Boolean
        get() = arguments?.getBoolean(Key.isShowingDeviceSettingsAlert) ?: false
        set(value) {
            arguments?.putBoolean(Key.isShowingDeviceSettingsAlert, value)
        }

    // True between onResume and onPause; the disconnect alert and the Bluetooth receiver's
    // follow-up checks run only while it is set.
    private var isActive: Boolean
        get() = arguments?.getBoolean(Key.isActive) ?: false
        set(value) { arguments?.putBoolean(Key.isActive, value) }

    // Besides storing the flag, the setter switches the start button text, the date and blinking
    // recording labels and the keep-screen-on window flag. Setting it to true needs the view, as
    // requireView throws without one; setting it to false tolerates a missing view, which lets
    // device callbacks clear it when no view exists.
    private var isRecording: Boolean
        get() = arguments?.getBoolean(Key.isRecording) ?: false
        set(value) {

            if (value) {
                ///// 時間計測開始ボタン
                requireView().findViewById<Button>(R.id.button_start)?.setText(getString(R.string.stop))
                requireView().findViewById<TextView>(R.id.text_date)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_recording)?.visibility = View.VISIBLE
                this.recordingTextAnimator?.start()
                // keep screen on
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                view?.findViewById<Button>(R.id.button_start)?.setText(getString(R.string.start))
                view?.findViewById<TextView>(R.id.text_date)?.visibility = View.INVISIBLE
                view?.findViewById<TextView>(R.id.text_recording)?.visibility = View.INVISIBLE
                this.recordingTextAnimator?.end()
                // clear keep screen on
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            arguments?.putBoolean(Key.isRecording, value)
        }

    // False from startRecording until a save completes; onViewCreated sets it true when there is
    // no cached list to restore. The start button asks before discarding values, and onDestroyView
    // caches values, only while it is false.
    private var isSaved: Boolean
        get() = arguments?.getBoolean(Key.isSaved, false) ?: false
        set(value) { arguments?.putBoolean(Key.isSaved, value) }

    // Last connected device address, kept in preferences so startScanIfNeeded can reconnect after
    // the app restarts; assigning null removes it.
    private var storedAddress: String?
        get() = getStoredString(Key.connectedDeviceAddress)
        set(value) { putStoredString(Key.connectedDeviceAddress, value) }

    // Patient fields cached with unsaved values by onDestroyView and put back into the edit fields
    // by onViewCreated; startRecording and a finished save clear them.
    private var storedPatientId: String?
        get() = getStoredString(Key.patientID)
        set(value) { putStoredString(Key.patientID, value) }

    private var storedPatientName: String?
        get() = getStoredString(Key.patientName)
        set(value) { putStoredString(Key.patientName, value) }

    // Unsaved points cached as one serialized list in the cache directory. Reading gives null when
    // there is no activity or the file is absent, not a regular file or empty; a file that ends
    // early is deleted and reads as null, and an object that is not a List also reads as null.
    // Writing null deletes the file; writing a list replaces its contents.
    private var storedValues: List<PressureValue>?
        get() {
            val cacheDir = this.activity?.cacheDir ?: return null
            val cacheFile = File(cacheDir, TemporaryValuesFileName)
            if (cacheFile.exists() && cacheFile.isFile && cacheFile.length() > 0L) {
                val objectInputStream = ObjectInputStream(cacheFile.inputStream())
                try {
                    // use closes the stream whether the read succeeds or throws.
                    return objectInputStream.use { it.readObject() as? List<PressureValue> }
                } catch (e: EOFException) {   // メッセージなしにファイルの終わりに達すると
                    // ファイルを削除する
                    cacheFile.delete()
                    e.printStackTrace()
                    return null
                }
            } else {
                return null
            }
        }
        set(value) {
            val cacheDir = this.activity?.cacheDir ?: return
            val cacheFile = File(cacheDir, TemporaryValuesFileName)
            if (value != null) {
                val objectOutputStream = ObjectOutputStream(cacheFile.outputStream())
                objectOutputStream.use { it.writeObject(value) }
            } else {
                cacheFile.delete()
            }
        }

    /**
     * デバイススキャンのコールバック
     */
    private val scannerCallback =
        object : AirFixDevice.Scanner.Callback {
            /**
             * @param   scanner スキャンを実行している Scanner
             * @param   device  発見された AirFixDevice
             */
            override fun onDiscoverDevice(
                scanner: AirFixDevice.Scanner,
                device: AirFixDevice
            ) {
                /**
                 * 本来はデバイスが複数存在する場合、その中からユーザーに選択
                 * して貰う必要がある (ここでは最初に発見されたデバイスに
                 * 接続する事にする)
                 */
                if (this@RecordingFragment.device == null) {
                    // Claimed before stopping the scan, so if stopScan leads to onScanStop,
                    // startScanIfNeeded sees a device set and does not start another scan.
                    this@RecordingFragment.device = device

                    // 1つだけ見つかればいい
                    scanner.stopScan()

                    // デバイスに接続
                    this@RecordingFragment.context?.let {
                        // コールバック登録
                        device?.addCallback(deviceCallback)

                        // The callback is added before connect, so the outcome of connecting can
                        // reach deviceCallback.
                        device?.connect(it)

                        view?.findViewById<TextView>(R.id.text_connection_state)?.apply {
                            this.text = getString(R.string.connecting)
                        }
                    }
                }
            }

            // Restarts searching whenever a scan ends while no device is chosen; once a device is
            // set the device check in startScanIfNeeded makes this do nothing.
            override fun onScanStop(scanner: AirFixDevice.Scanner) {
                startScanIfNeeded()
            }
        }

    /**
     * デバイスからの接続状態・電池残量・圧力の通知
     */
    private val deviceCallback = object : AirFixDevice.Callback {

        // Saving the address lets startScanIfNeeded reconnect straight to this device later;
        // updateButtons then re-evaluates the start button against the device's connected state.
        override fun onConnect(device: AirFixDevice) {
            view?.findViewById<TextView>(R.id.text_connection_state)?.apply {
                this.text = getString(R.string.connected)
            }

            // 接続先をプリファレンスに保存
            this@RecordingFragment.storedAddress = device.address

            updateButtons()
        }

        // The stored address is cleared too, so startScanIfNeeded does not try the same address
        // again but scans; any recording is stopped, which also resets the start button and
        // labels.
        override fun onFailedToConnect(device: AirFixDevice) {
            // 接続に失敗した場合、再度scanで見つける
            this@RecordingFragment.device = null
            this@RecordingFragment.storedAddress = null
            this@RecordingFragment.isRecording = false
            startScanIfNeeded()

            updateButtons()
        }

        // The alert is shown only while recording and resumed; otherwise the disconnect ends the
        // recording quietly. Points gathered so far stay in values, and since recording is off
        // afterwards the save button can be enabled for them.
        override fun onDisconnect(device: AirFixDevice) {
            if (this@RecordingFragment.isRecording && this@RecordingFragment.isActive) {
                val frag = AlertDialogFragment()
                frag.setTitle(R.string.app_name)
                frag.setMessage(R.string.message_recording_canceled)
                frag.setPositiveButton(android.R.string.ok)
                frag.show(
                    this@RecordingFragment.fragmentManager,
                    DialogTag.recordingCancelAlert
                )
            }

            // Same reset as a failed connect: forget the device and its address, stop recording,
            // then search again.
            this@RecordingFragment.device = null
            this@RecordingFragment.storedAddress = null
            this@RecordingFragment.isRecording = false

            // 値を「--」に更新
            view?.findViewById<TextView>(R.id.text_pressure)?.apply {
                this.text = getString(R.string.pressure_none)
            }

            startScanIfNeeded()

            updateButtons()
        }

        /**
         * 電池残量の変更を通知
         */
        override fun onUpdateStatus(
            device: AirFixDevice,
            batteryLevel: AirFixDevice.BatteryLevel
        ) {
            // Reports from a device other than the current one are dropped.
            if (device == this@RecordingFragment.device) {
                // 電池残量に合わせて画像を変更
                val image = when (batteryLevel) {
                    AirFixDevice.BatteryLevel.Low -> R.drawable.ic_battery_30
                    AirFixDevice.BatteryLevel.Sufficient -> R.drawable.ic_battery_60
                    AirFixDevice.BatteryLevel.Full -> R.drawable.ic_battery_full
                }

                view?.findViewById<ImageView>(R.id.image_battery)?.apply {
                    this.setImageResource(image)
                }
            }
        }

        /**
         * Air-Fix から測定データを受信
         */
        @ExperimentalUnsignedTypes
        override fun onUpdatePressure(
            device: AirFixDevice,
            pressure: Float,
            timeCount: UShort
        ) {
            // Packets are dropped unless they come from the current device while recording is on,
            // so values grows only between startRecording and a stop.
            if (device == this@RecordingFragment.device) {
                if (this@RecordingFragment.isRecording) {
                    this@RecordingFragment.addPressureValue(pressure, timeCount) // 呼び出し先でtimeCountを更新
                }
            }
        }
    }

    /**
     * Bluetoothのon/offのイベント取得
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        // Handles the adapter state broadcast that checkBluetoothSetting registers. Only STATE_ON
        // acts; other states, and a null intent, which gives a null state, are ignored and leave
        // the receiver registered.
        override fun onReceive(context: Context, intent: Intent?) {
            val state = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_OFF
            )
            // BluetoothAdapterがオンになった場合
            if (state == BluetoothAdapter.STATE_ON) {
                // Hides the progress overlay shown when OK on the Bluetooth alert asked for
                // Bluetooth to be turned on. Needs the view to exist.
                requireView().findViewById<FrameLayout>(R.id.view_progress)?.apply {
                    this.setVisibility(View.GONE)
                }

                // Only while resumed: the Bluetooth alert is closed, the prompt flag cleared so
                // the next check may prompt again, and the settings chain runs; if it passes,
                // scanning starts.
                if (this@RecordingFragment.isActive) {
                    val frag = fragmentManager?.findFragmentByTag(DialogTag.bluetoothSettingAlert)
                            as? DialogFragment
                    frag?.dismiss()

                    this@RecordingFragment.shouldSuppressDeviceSettingsAlert = false

                    if (this@RecordingFragment.checkDeviceSettings()) {
                        this@RecordingFragment.startScanIfNeeded()
                    }
                }

                // Unregisters itself after STATE_ON whether or not the screen is active, so a
                // later change needs checkBluetoothSetting to register it again.
                activity?.unregisterReceiver(this)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden when the screen appears, even though it has edit fields.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recording, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Wires every control first, then restores the recording flag, cached points and patient
        // fields from arguments, the cache file and preferences, and builds the blinking animator
        // last.
        super.onViewCreated(view, savedInstanceState)

        // 3点リーダークリックでメニュー表示
        requireView().findViewById<ImageButton>(R.id.button_menu)?.apply {
            // The menu toggles only when not recording; while recording, taps on the menu button
            // do nothing.
            setOnClickListener {
                //メニュー表示中は隠す
                if (!this@RecordingFragment.isRecording) {
                    if (requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background).visibility == View.VISIBLE) {
                        requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background).visibility = View.GONE
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background).visibility = View.VISIBLE
                    }
                }
            }
        }
        // メニュー閉じる用にレイアウトバックでけにリスナを設定
        requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background)?.apply {
            // Tapping the menu background closes the menu.
            setOnClickListener {
                requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background).visibility = View.GONE
            }
        }

        // 記録を保存
        requireView().findViewById<Button>(R.id.button_save)?.apply {
            setOnClickListener {
                // Collects the labels of empty fields for the toast, joined by a comma and a
                // space; with both empty it reads the ID label, ", ", then the name label.
                var emptyFields = ""

                if (requireView().findViewById<EditText>(R.id.edit_patient_id)?.text?.length == 0) {
                    emptyFields += getString(R.string.patient_id)
                }
                if (requireView().findViewById<EditText>(R.id.edit_patient_name)?.text?.length == 0) {
                    if (emptyFields.length != 0) {
                        emptyFields += ", "
                    }
                    emptyFields += getString(R.string.patient_name)
                }


                // 不正文字チェック
                // The patient id and name become parts of the file name joined by "_", so
                // characters reserved in paths, and the separator itself, are refused.
                val containsInvalidCharacter =
                    requireView().findViewById<EditText>(R.id.edit_patient_id).text.any { ProhibitedCharacters.contains(it) } ||
                            requireView().findViewById<EditText>(R.id.edit_patient_name).text.any { ProhibitedCharacters.contains(it) }


                // Checks run in order: empty fields first, then forbidden characters; only when
                // both pass is the progress overlay shown and the save started. The overlay is
                // hidden again by the save's completion or failure handler, or by a refused
                // storage permission.
                if (emptyFields.length > 0) {
                    // 名前を入力して保存
                    Toast.makeText(
                        activity,
                        getString(R.string.message_input_patient_info, emptyFields),
                        Toast.LENGTH_SHORT
                    ).show()

                } else if (containsInvalidCharacter) {
                    val frag = AlertDialogFragment()
                    frag.setTitle(getString(R.string.app_name))
                    frag.setMessage(getString(R.string.message_invalid_character))
                    frag.setPositiveButton(android.R.string.ok)
                    frag.show(
                        this@RecordingFragment.fragmentManager,
                        DialogTag.invalidCharacterAlert
                    )
                } else {
                    requireView().findViewById<FrameLayout>(R.id.view_progress)?.visibility = View.VISIBLE

                    saveRecordToFile()
                }
            }
        }
        // 一覧画面へ遷移
        requireView().findViewById<Button>(R.id.button_list)?.apply {
            setOnClickListener {
                verticalSeekBarFlag = false

                (requireView().findViewById<ConstraintLayout>(R.id.layout_menu_background))?.visibility = View.GONE
                // The list screen gets the same directory that saves write into.
                val fragment = RecordListFragment()
                fragment.recordsPath = this@RecordingFragment.getRecordsPath()

                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.container_main, fragment, fragment.javaClass.name)
                // Added to the back stack so Back returns here; the replace destroys this view,
                // running the caching in onDestroyView, and returning rebuilds it through
                // onViewCreated.
                transaction?.addToBackStack(null)
                transaction?.commit()
            }
        }
        // 計測開始ボタン押下
        requireView().findViewById<Button>(R.id.button_start)?.apply {
            setOnClickListener {

                // While recording, the button stops: scrolling is re-enabled so the finished
                // record can be browsed, and updateButtons enables save if any points arrived.
                if (this@RecordingFragment.isRecording) {
                    this@RecordingFragment.isRecording = false

                    // 記録の最後尾で表示を更新
                    requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).isScrollEnabled = true

                    requireView().findViewById<TextView>(R.id.text_pressure)?.apply {
                        this.text = getString(R.string.pressure_none)
                    }
                    this@RecordingFragment.updateButtons()

                } else {
                     // Starts at once when there is nothing to lose (no points, or already saved);
                     // otherwise asks first, and onAlertDialogResult starts the recording only on
                     // OK.
                     if (this@RecordingFragment.values.isEmpty() || this@RecordingFragment.isSaved) {

                        this@RecordingFragment.startRecording()

                    } else {
                        val frag = AlertDialogFragment()
                        frag.setTitle(R.string.app_name)
                        frag.setMessage(R.string.message_confirm_save)
                        frag.setPositiveButton(android.R.string.ok)
                        frag.setNegativeButton(android.R.string.cancel)
                        // Passes this fragment's tag so the dialog's result comes back to
                        // onAlertDialogResult.
                        frag.setResultCallbackTargetTag(this@RecordingFragment.tag)
                        frag.show(
                            this@RecordingFragment.fragmentManager,
                            DialogTag.saveAlert
                        )
                    }
                }
            }
        }

        // 情報画面へ遷移
        requireView().findViewById<Button>(R.id.button_about)?.apply {
            setOnClickListener {
                verticalSeekBarFlag = false

                val fragment = InformationFragment()

                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.container_main, fragment, fragment.javaClass.name)
                transaction?.addToBackStack(null)
                transaction?.commit()
            }
        }

        /**
         * グラフのシークバー操作のコールバック登録
         */
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).seekBarListner = SeekBarLayoutLambda(this)
        // High threshold bar: a value is accepted only above the low bar, otherwise the bar is set
        // to low + 1; with low at 20, a drag to 15 leaves high and its stored position at 21. The
        // label shows progress × 0.1, so 40 reads 4.0.
        requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress < progress) {
                    var seekAns = (progress.toFloat() * 0.1).toFloat()
                    requireView().findViewById<TextView>(R.id.View_High)?.apply {
                        this.text = seekAns.toString()
                    }
                    seekBarHigh_position = progress
                } else {
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress + 1
                    seekBarHigh_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress
                }
                // Any pending seek-bar timer is cancelled and dropped on every change of either
                // bar.
                if(mSeekBarTimer != null){
                    mSeekBarTimer!!.cancel()
                    mSeekBarTimer = null
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // Low threshold bar, the mirror of the high one: it must stay below the high bar and is
        // otherwise set to high − 1; with high at 40, a drag to 45 leaves it at 39.
        requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                if (requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress > progress) {
                    var seekAns = (progress.toFloat() * 0.1).toFloat()
                    requireView().findViewById<TextView>(R.id.View_Low)?.apply {
                        this.text = seekAns.toString()
                    }
                    seekBarLow_position = progress
                } else {
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress - 1
                    seekBarLow_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress
                }
                if(mSeekBarTimer != null){
                    mSeekBarTimer!!.cancel()
                    mSeekBarTimer = null
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // タイトルをクリックでシークバーを操作可能にする
        requireView().findViewById<TextView>(R.id.View_title_High)?.setOnClickListener {
            // Tapping either title unlocks both bars: posted to the main looper, it enables them,
            // gives them the active thumbs and gives the high labels and the low labels separate
            // colours. Releasing a bar locks them again through seekbarInvalidate.
            mSeekBarHandler.post {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setEnabled(true)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setEnabled(true)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_high, null))
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_low, null))
                requireView().findViewById<TextView>(R.id.View_title_High)?.setTextColor(Color.parseColor("#ed7d31"))
                requireView().findViewById<TextView>(R.id.View_High)?.setTextColor(Color.parseColor("#ed7d31"))
                requireView().findViewById<TextView>(R.id.View_title_Low)?.setTextColor(Color.parseColor("#a5a5a5"))
                requireView().findViewById<TextView>(R.id.View_Low)?.setTextColor(Color.parseColor("#a5a5a5"))
            }
        }
        // Same unlock as tapping the high title.
        requireView().findViewById<TextView>(R.id.View_title_Low)?.setOnClickListener {
            mSeekBarHandler.post {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setEnabled(true)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setEnabled(true)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_high, null))
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_low, null))
                requireView().findViewById<TextView>(R.id.View_title_High)?.setTextColor(Color.parseColor("#ed7d31"))
                requireView().findViewById<TextView>(R.id.View_High)?.setTextColor(Color.parseColor("#ed7d31"))
                requireView().findViewById<TextView>(R.id.View_title_Low)?.setTextColor(Color.parseColor("#a5a5a5"))
                requireView().findViewById<TextView>(R.id.View_Low)?.setTextColor(Color.parseColor("#a5a5a5"))
            }
        }

        requireView().findViewById<TextView>(R.id.View_High)?.setOnClickListener(HighSeekBarClickListener(this))
        requireView().findViewById<TextView>(R.id.View_Low)?.setOnClickListener(LowSeekBarClickListener(this))

        /**
         * シークバーから指を離した時の処理
         */
        requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setBarUpListner {
            // Releasing either bar locks both again, so each adjustment needs a fresh tap on a
            // title.
            seekbarInvalidate()
            Log.d("Air-Fix", "VerticalSeekBarHigh-BarUpListner")
        }
        requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setBarUpListner {
            seekbarInvalidate()
            Log.d("Air-Fix", "VerticalSeekBarLow-BarUpListner")
        }


        requireView().findViewById<Button>(R.id.button_Line)?.apply {
            setOnClickListener {
                // Shows or hides the bars, their labels, the seconds counter and the dialog button
                // together, toggling verticalSeekBarFlag; on show the bars are set from the shared
                // positions, locked, labelled and the counter label reset.
                if (!verticalSeekBarFlag) {

                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)?.visibility = View.VISIBLE
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.View_title_High)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.View_High)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.View_title_Low)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.View_Low)?.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.Count_Layout)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.CountView)?.visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.button_Control)?.visibility = View.VISIBLE

                    // Restores positions kept in the top-level variables, which outlive this view.
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)?.progress = seekBarHigh_position
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)?.progress = seekBarLow_position

                    // Set before seekbarInvalidate, which returns at once while the flag is false.
                    verticalSeekBarFlag = true
                    this@RecordingFragment.seekbarInvalidate()
                    var seekAns = (seekBarHigh_position.toFloat() * 0.1).toFloat()
                    requireView().findViewById<TextView>(R.id.View_High)?.apply {
                        this.text = seekAns.toString()
                    }
                    seekAns = (seekBarLow_position.toFloat() * 0.1).toFloat()
                    requireView().findViewById<TextView>(R.id.View_Low)?.apply {
                        this.text = seekAns.toString()
                    }
                    requireView().findViewById<TextView>(R.id.CountView)?.apply {
                        this.text = "0秒"
                    }
                    requireView().findViewById<ToggleButton>(R.id.button_Line)?.background = ResourcesCompat.getDrawable(resources, R.drawable.togglebutton_orange_selector, null)
                } else {
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh)?.visibility = View.INVISIBLE
                    requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow)?.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.View_title_High)?.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.View_High)?.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.View_title_Low)?.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.View_Low)?.visibility = View.INVISIBLE
                    requireView().findViewById<LinearLayout>(R.id.Count_Layout)?.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.CountView)?.visibility = View.INVISIBLE
                    requireView().findViewById<Button>(R.id.button_Control)?.visibility = View.INVISIBLE
                    requireView().findViewById<ToggleButton>(R.id.button_Line)?.background = ResourcesCompat.getDrawable(resources, R.drawable.togglebutton_black_selector, null)
                    verticalSeekBarFlag = false
                }
            }

        }

        requireView().findViewById<Button>(R.id.button_Control)?.setOnClickListener {
            // Opens the threshold dialog built in SeekbarControl.
            SeekbarControl()
        }

        // Scrolling is on while idle; startRecording turns it off and stopping turns it back on.
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).isScrollEnabled = true

        // Starts the graph at PressureRangeTopMax and PressureRangeBottomMin before the range
        // bars' listener takes over.
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).pressureRangeTop = PressureRangeTopMax
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).pressureRangeBottom = PressureRangeBottomMin

        // グラフの範囲を変更するためのシークバーのリスナを設定する
        val listener = PressureSeekBarListener(this,
            GraphRangeSeekBarChangeListener(
                requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph),
                requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_top),
                requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_bottom),
                requireView().findViewById<TextView>(R.id.text_pressure_range)
            ))
        // One listener serves both range bars.
        requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_bottom).setOnSeekBarChangeListener(listener)
        requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_top).setOnSeekBarChangeListener(listener)


        ///// 画面初期化
        this.isRecording = this.isRecording
        val storedValues = this.storedValues
        // True when no cache exists or the cached list is empty: null != false and true != false
        // both give true; only a non-empty cache gives false.
        this.isSaved = storedValues?.isEmpty() != false
        // Unsaved values that an earlier view cached, even in an earlier start of the app, go back
        // on the graph.
        storedValues?.let { this.values = it.toMutableList() }
        // Restores patient fields cached by onDestroyView; a null value leaves the field empty.
        requireView().findViewById<EditText>(R.id.edit_patient_id)?.setText(this.storedPatientId)
        requireView().findViewById<EditText>(R.id.edit_patient_name)?.setText(this.storedPatientName)
        updateButtons()

        // Fades the recording label between full and 20% alpha over one second each way, reversing
        // without end; the isRecording setter starts and ends it.
        this.recordingTextAnimator =
            ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.text_recording), "alpha", 1f, 0.2f).apply {
                duration = 1_000 // 1秒
                interpolator = AccelerateDecelerateInterpolator()
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = Animation.INFINITE
            }
    }

    override fun onDestroyView() {
        if (!this.isSaved && this.values.isNotEmpty()) {
            // まだ保存していないデータは一時保存しておく
            this.storedValues = this.values
            this.storedPatientId = requireView().findViewById<EditText>(R.id.edit_patient_id).text.toString()
            this.storedPatientName = requireView().findViewById<EditText>(R.id.edit_patient_name).text.toString()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The Bluetooth alert's receiver is still registered if the screen goes before Bluetooth
        // turns on and before the alert is cancelled.
        try {
            activity?.unregisterReceiver(this.bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {   // 登録されていない
        }
        super.onDestroy()
    }

    // Activity が再び開始した時のセットアップ
    override fun onResume() {
        super.onResume()
        // Set first, so the device callbacks and the Bluetooth receiver see the screen as active
        // during the checks below.
        this.isActive = true

        this.context?.let {
            if (this.scanner == null) {
                this.scanner = AirFixDevice.Scanner(it, this.scannerCallback)
            }

            // With no device, the settings chain runs and scanning starts only if every check
            // passes; otherwise a prompt is open and its result resumes the chain.
            if (this.device == null) {
                // Bluetooth設定チェック
                if (this.checkDeviceSettings()) {
                    this.startScanIfNeeded()
                }
            } else {
                // 接続済み
                requireView().findViewById<TextView>(R.id.text_connection_state)?.apply {
                    this.text = getString(R.string.connected)
                }

                // With a device already known, the graph window jumps to the newest point and gets
                // the list again, as the view may have been rebuilt while away.
                if (this.values.size > 0) {
                    requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).timeRangeStart =
                        this.values.last().time - requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).timeRange
                }
                requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).values = this.values
                updateButtons()
            }
        }
    }

    // Activity が一時停止した時の処理
    override fun onPause() {
        // Cleared so that a disconnect while paused ends the recording without an alert.
        this.isActive = false
        super.onPause()
    }

    /**
     * AlertDialog 結果のコールバック
     */
    override fun onAlertDialogResult(
        frag: AlertDialogFragment,
        which: Int
    ) {
        // Results are routed by the dialog's tag; other tags are ignored.
        val tag = frag.tag

        if (tag == DialogTag.saveAlert) {
            // OK on the save alert discards the unsaved points by starting a new recording.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.startRecording()
            }
        } else if (tag == DialogTag.bluetoothSettingAlert) {
            // Any answer clears the prompt flag.
            this.shouldSuppressDeviceSettingsAlert = false

            // Cancel gives up on Bluetooth: the state receiver is unregistered and nothing scans
            // until the next check.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                activity?.unregisterReceiver(this@RecordingFragment.bluetoothStateReceiver)

            } else {
                // OK with Bluetooth off shows progress, asks the scanner to turn it on and sets
                // the prompt flag again so checks meanwhile stay quiet; the receiver hides the
                // progress and resumes the chain once the adapter reports STATE_ON.
                if (this.scanner?.isBluetoothEnabled() == false) {
                    requireView().findViewById<FrameLayout>(R.id.view_progress)?.apply {
                        this.setVisibility(View.VISIBLE)}

                    // Bluetoothを有効にする (有効化後は bluetoothStateReceiver でプログレスを消す)
                    this.scanner?.setBluetoothEnabled(true)

                    this.shouldSuppressDeviceSettingsAlert = true
                }
            }

        } else if (tag == DialogTag.locationSettingAlert) {
            this.shouldSuppressDeviceSettingsAlert = false

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // OK opens the system location settings; returning runs onResume, which repeats
                // the chain while no device is set.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
        }
    }


    /**
     * パーミション許可結果のコールバック
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A single granted location permission is enough, matching checkLocationPermission, and
        // the chain is re-run from the Bluetooth check.
        if (requestCode == PermissionRequestCode.location) {
            this.shouldSuppressDeviceSettingsAlert = false
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED) && checkDeviceSettings()) {
                this.startScanIfNeeded()
            }
        } else if (requestCode == PermissionRequestCode.storage) {
            // Storage must be fully granted to retry the save; the retry checks the permission
            // again before writing.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                this.saveRecordToFile()
            } else {
                // 進捗ダイアログを消す
                requireView().findViewById<FrameLayout>(R.id.view_progress)?.apply {
                    this.setVisibility(View.GONE)
                }
                // エラー表示
                Toast.makeText(
                    activity,
                    R.string.alert_file_save_failure,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /********************************************************************************/

    /**
     * AirFixDevice スキャン
     */
    private fun startScanIfNeeded() {
        // Does nothing while a device is set or a scan is running; scanning resumes through
        // onScanStop or the callbacks that clear device.
        if (this.device == null) {
            if (this.scanner?.isScanning == false) {
                // The whole reconnect or scan runs inside this apply, so nothing happens if the
                // state label is missing, or while the view is gone (onResume starts it on return).
                view?.findViewById<TextView>(R.id.text_connection_state)?.apply {

                    // 前に使ったデバイスがあれば再接続を試みる
                    val address = this@RecordingFragment.storedAddress ?: ""
                    val context = this@RecordingFragment.activity
                    if (address.isNotEmpty() && context != null) {
                        // The scanner's result for the stored address becomes the device; when it
                        // is null the check below falls through to a fresh scan.
                        this@RecordingFragment.device = this@RecordingFragment.scanner?.getConnectedDevice(address)

                        this@RecordingFragment.device?.addCallback(this@RecordingFragment.deviceCallback)
                        this@RecordingFragment.device?.connect(context)

                        this.text = getString(R.string.connecting)
                    }

                    if (this@RecordingFragment.device == null) {
                        this@RecordingFragment.scanner?.startScan(60.0f)
                        this.text = getString(R.string.searching)
                    }
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////  時間計測

    /**
     * 記録スタート
     */
    private fun startRecording() {
        // The press time anchors the timeline: the first packet is placed 100 ms after it, and the
        // graph window ends at it.
        val timeNow = System.currentTimeMillis()
        startRcv = true

        this.startTimeMills = timeNow
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.timeRangeStart = timeNow - requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).timeRange
        // 記録中はスクロール無効
        // スクロール無効に設定時 Viewに自動更新設定する
        requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.isScrollEnabled = false
        requireView().findViewById<TextView>(R.id.text_date)?.text =
            android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", System.currentTimeMillis())
        
        this.isRecording = true
        this.isSaved = false
        // A new empty list, so the previous recording's points leave the graph through the setter.
        this.values = mutableListOf()
        // Clears the cache file and the cached patient fields, so a later restore cannot bring
        // back the old record.
        this.storedValues = null
        this.storedPatientId = null
        this.storedPatientName = null

        // Resets the in-band start so time from the previous recording is not counted.
        judgeStartTime = 0L

        this.updateButtons()
    }

    ///////////////// 時間計測　ここまで

    /**
     * ファイルに保存
     */
    private fun saveRecordToFile() {
        // On success the completion hides the progress, clears the cache and cached patient fields
        // and marks the points saved, so onDestroyView will not cache them and the start button
        // will not ask before discarding them.
        this.saveRecordToFileWithCompletion {
            Toast.makeText(activity, R.string.message_save_complete, Toast.LENGTH_SHORT).show()
            requireView().findViewById<FrameLayout>(R.id.view_progress)?.apply {
                this.setVisibility(View.GONE)
            }

            this.storedValues = null
            this.storedPatientName = null
            this.storedPatientId = null
            this.isSaved = true
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // 記録アドレス取得
    private fun getRecordsPath(): String? {
        // Records go in a fixed subfolder of the app's external files directory; saving and the
        // list screen both use this path.
        val recordsDir =
            File(this@RecordingFragment.context?.getExternalFilesDir(null), "Air-Fix/records")
        return recordsDir.path
    }

    /**
     * 保存処理
     */
    private fun saveRecordToFileWithCompletion(completion: () -> Unit) {
        // Needs an attached activity for the permission check.
        val activity = this@RecordingFragment.activity ?: return
        val permissions = arrayOf(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // With write permission the directory is created if needed and the task started; without
        // it the permission is requested and onRequestPermissionsResult retries.
        if (permissions.all {
                PermissionChecker.checkSelfPermission(
                    activity,
                    it
                ) == PermissionChecker.PERMISSION_GRANTED
            }) {

            // 保存するファイルパスを取得
            val recordsPath = this.getRecordsPath() ?: return

            val recordsDir = File(recordsPath)
            if (!recordsDir.exists()) {
                recordsDir.mkdirs()
            }

            // 計測した最初の時点の時刻から保存するファイル名(拡張子なし)を取得
            val dateString = this.values.first().time.formatFileNameDate()
            // The name joins patient ID, name and the first point's date with "_", so ID 123 and
            // name AB give 123_AB_ then the date and .csv; an existing file of that name is
            // overwritten.
            val recordFileName = requireView().findViewById<EditText>(R.id.edit_patient_id).text.toString() + "_" + requireView().findViewById<EditText>(R.id.edit_patient_name).text + "_" + dateString + ".csv"
            val recordFile = File(recordsDir, recordFileName)
            // 一度非同期で保存処理を行う
            val task = SaveRecordTask(this.values, recordFile.path, completion) {
                // A record that can't be written: as with a refused permission, the progress goes
                // and the failure is shown.
                view?.findViewById<FrameLayout>(R.id.view_progress)?.visibility = View.GONE
                Toast.makeText(activity, R.string.alert_file_save_failure, Toast.LENGTH_SHORT).show()
            }
            // Runs off the main thread; the completion or failure handler comes back on the main
            // thread.
            task.execute()

        } else {
            // パーミッションが許可されていない場合はリクエストする
            requestPermissions(permissions, PermissionRequestCode.storage)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * ボタン更新
     */
    private fun updateButtons() {
        // Start is usable while recording, to stop, or once the device reports connected.
        view?.findViewById<Button>(R.id.button_start)?.apply {
            // デバイスへの接続が完了しているかをチェック
            isEnabled = this@RecordingFragment.isRecording
                    || (this@RecordingFragment.device?.isConnected() == true)
        }

        // Save needs a stopped recording with at least one point.
        view?.findViewById<Button>(R.id.button_save)?.apply {
            // データがあるかをチェック
            isEnabled = !this@RecordingFragment.isRecording
                    && this@RecordingFragment.values.isNotEmpty()
        }
    }

    /**
     * 測定値配列に追加
     */
    /**
     * 受信した測定値をグラフに反映させるメソッド
     */
    private fun addPressureValue(pressure: Float, timeCount: UShort) {
        /**
         * startRcvが初期化されている場合は、測定データを開始の状態に変更。
         * 初回のデータの時間タイマーとの差分で現在時間を算出
         *
         */
        if(this.startRcv || this.lastTimeCount < timeCount || UShort.MIN_VALUE != timeCount || pressure != 0.128f ) {
            this.lastTimeCount = timeCount
            var timeMills = 0L

            // Each counter step is 100 ms. The anchor packet gets startTimeMills + 100, later ones
            // 100 ms more per step since it; start at 10:00:00.000 with first counter 500 gives
            // 10:00:00.100, and counter 510 gives 100 + 10 × 100 = 1,100 ms, so 10:00:01.100.
            if (this.startRcv) {
                timeMills = 100 + this.startTimeMills
                this.startTimeCount = timeCount
                this.startRcv = false
            } else {
                timeMills = 100 + (timeCount - this.startTimeCount).toLong() * 100 + this.startTimeMills
            }

            // The band counter runs only while the threshold bars are shown.
            if (verticalSeekBarFlag) {
                if (requireView().findViewById<TextView>(R.id.CountView) != null) {
                    // Positions are tenths: 20 and 40 make the band 2.0 to 4.0, both ends
                    // included.
                    val low = seekBarLow_position / 10f
                    val high = seekBarHigh_position / 10f

                    if (pressure in low..high) {

                        // judgeStartTime 0 means the pressure is outside the band; the first
                        // in-band packet stores its own time as the start.
                        if (0L == judgeStartTime) {  // ----------------------- 閾値設定内

                            judgeStartTime = timeMills
                            requireView().findViewById<TextView>(R.id.CountView).apply {
                                this.text = "0秒"
                            }
                        } else {

                            // Whole seconds since the pressure entered the band; fractions are
                            // dropped. Example: 12:00:00.900 to 12:00:01.100 counts as 0 s.
                            val seconds: Long = (timeMills - judgeStartTime) / 1000
                            // A zero result keeps the previous label, so the count changes only
                            // once a whole second has passed.
                            if( 0L != seconds ) {


                                Log.d("Air-Fix", "timeCount" + "-----------------------\n" + seconds)

                                requireView().findViewById<TextView>(R.id.CountView).apply {
                                    this.text = seconds.toString() + "秒"
                                }
                            }
                        }
                    } else {   // ----------------------- 閾値設定外
                        // Leaving the band resets the start, and the label then reads 0 seconds.
                        judgeStartTime = 0

                        requireView().findViewById<TextView>(R.id.CountView).apply {
                            this.text = judgeStartTime.toString() + "秒"
                        }
                    }
                }
            }

            // グラフを更新
            requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.apply {
                // Moves the window so this packet is its right edge, then plots the point.
                this.timeRangeStart = timeMills - this.timeRange
            }
            requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.apply {
                this.insertValue(timeMills, pressure)
            }

            // 測定値表示を更新
            requireView().findViewById<TextView>(R.id.text_pressure)?.apply {
                // Two decimals, formatted in the default locale.
                val valueString = String.format("%.2f", pressure)
                this.text = valueString
            }

            // 一定値を越えたら文字の色を変更
            requireView().findViewById<TextView>(R.id.text_pressure)?.apply {
                // Red from 7.00 upward, white below.
                this.setTextColor(if (pressure >= 7.00f) Color.RED else Color.WHITE)
            }
            // 測定値を一時的に保存 値が設定されるgraphクラスに渡すデータ
            this.values.add(PressureValue(timeMills, pressure))

            // タイマーカウントが全部埋まったら記録開始の時刻[Long]を更新して次回の初回は時刻とタイマーカウントで重複がないようにする。
            if (timeCount == UShort.MAX_VALUE) {
                this.startTimeMills = timeMills
                this.startRcv = true
            }
            // 90分の時間計測をした場合、ストップ。
            val elapsed = requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph)?.let {
                it.timeRangeStart + it.timeRange
            }?.minus(this.values.first().time)

            // Stops at 5,400,000 ms (90 minutes), or at the first value past it when the one at 90
            // minutes was lost.
            if(elapsed != null && elapsed >= (1000 * 60 * 90).toLong()){
                // Stops as the stop button does: later packets are dropped, scrolling returns and
                // the buttons update, then an alert tells the user.
                this.isRecording = false
                // 記録の最後尾で表示を更新
                requireView().findViewById<PressureGraphView>(R.id.view_pressure_graph).isScrollEnabled = true

                requireView().findViewById<TextView>(R.id.text_pressure)?.apply {
                    this.text = getString(R.string.pressure_none)
                }
                this.updateButtons()

                var frag = AlertDialogFragment()
                frag.setTitle(getString(R.string.app_name))
                frag.setMessage(getString(R.string.mesure_stop))
                frag.setPositiveButton(android.R.string.ok)
                frag.show(this@RecordingFragment.fragmentManager, DialogTag.invalidCharacterAlert)
            }
        }
    }


    /**
     * 各種デバイスの設定を確認して経路誘導
     */
    private fun checkDeviceSettings(): Boolean {
        // Checks stop at the first failure, so one call raises at most one prompt: Bluetooth, then
        // location permission, then location services. With Bluetooth on but no location
        // permission, the permission is requested and false returned; its result re-runs the
        // chain.
        return checkBluetoothSetting() && checkLocationPermission() && checkLocationSetting()
    }

    /**
     * Bluetooth設定のチェック
     */
    private fun checkBluetoothSetting(): Boolean {
        // Off: register for the state broadcast and show the alert once, then report failure; the
        // alert's result and the receiver continue the chain. A null scanner gives null == false,
        // which is false, so this branch is skipped and Bluetooth counts as on.
        if (this.scanner?.isBluetoothEnabled() == false) {
            if(!this.shouldSuppressDeviceSettingsAlert) {
                // Bluetoothの切り替えチェック
                val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                activity?.registerReceiver(this@RecordingFragment.bluetoothStateReceiver,filter)
                var frag = AlertDialogFragment()
                frag.setTitle(getString(R.string.app_name))
                frag.setMessage(getString(R.string.alert_bluetooth_setting))
                frag.setPositiveButton(android.R.string.ok)
                frag.setNegativeButton(android.R.string.cancel)
                frag.setResultCallbackTargetTag(this@RecordingFragment.getTag())
                frag.show(this@RecordingFragment.fragmentManager, DialogTag.bluetoothSettingAlert)

                this.shouldSuppressDeviceSettingsAlert = true
            }

            return false
        } else {
            // On: close any open Bluetooth alert, hide the progress and clear the prompt flag;
            // needs the view.
            val frag =
                fragmentManager?.findFragmentByTag(DialogTag.bluetoothSettingAlert) as? DialogFragment
            frag?.dismiss()

            this@RecordingFragment.apply {
                requireView().findViewById<FrameLayout>(R.id.view_progress)?.apply {
                    setVisibility(View.GONE)}

            }


            this.shouldSuppressDeviceSettingsAlert = false
            return true
        }
    }

    /**
     * 位置情報パーミッションのチェック
     */
    private fun checkLocationPermission(): Boolean {
        // With no activity the check fails without a request.
        val activity = this.activity ?: return false
        val permissions = arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Either coarse or fine location is enough.
        if (permissions.any {
                PermissionChecker.checkSelfPermission(activity, it) == PermissionChecker.PERMISSION_GRANTED
            }) {
            // パーミッションは許可されている
            return true
        } else {
            // パーミッションが許可されていない場合はリクエストする
            if (!this.shouldSuppressDeviceSettingsAlert) {
                // Requests both; the answer arrives in onRequestPermissionsResult with the
                // location code.
                requestPermissions(permissions, PermissionRequestCode.location)
                this.shouldSuppressDeviceSettingsAlert = true
            }
            return false
        }
    }

    /**
     * 位置情報の設定チェック
     */
    private fun checkLocationSetting(): Boolean {
        // Needs GPS or network location on. Without a LocationManager the check fails with no
        // prompt and the prompt flag unchanged.
        val service = this.activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (service != null) {
            val anyMatching = listOf(
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
            ).any { service.isProviderEnabled(it) }

            if (!anyMatching) {
                if (!this.shouldSuppressDeviceSettingsAlert) {
                    val frag = AlertDialogFragment()
                    frag.setTitle(getString(R.string.app_name))
                    frag.setMessage(getString(R.string.alert_location_setting))
                    // The positive button opens system settings through onAlertDialogResult.
                    frag.setPositiveButton(R.string.settings)
                    frag.setNegativeButton(android.R.string.cancel)
                    frag.setResultCallbackTargetTag(this@RecordingFragment.getTag())
                    frag.show(this@RecordingFragment.fragmentManager, DialogTag.locationSettingAlert)

                    this.shouldSuppressDeviceSettingsAlert = true
                }
                return false
            } else {
                // Once on, any open location alert is closed and the prompt flag cleared.
                val frag =
                    this.fragmentManager?.findFragmentByTag(DialogTag.locationSettingAlert) as? DialogFragment
                frag?.dismiss()

                this.shouldSuppressDeviceSettingsAlert = false
                return true
            }
        } else {
            return false
        }
    }

    /**
     * プリファレンスに保存された値を取得
     */
    private fun getStoredString(key: String): String? {
        // Reads the default preferences; null when detached or when the key is absent.
        return this.activity?.let {
            val pref = PreferenceManager.getDefaultSharedPreferences(it)
            pref.getString(key, null)
        }
    }

    /**
     * プリファレンスに値を保存
     */
    private fun putStoredString(key: String, value: String?) {
        this.activity?.let {
            val pref = PreferenceManager.getDefaultSharedPreferences(it)
            // A null value removes the key; apply writes to disk in the background.
            pref.edit().putString(key, value).apply()
        }
    }


    /**
     * テスト用コード
     */
    private fun testMode() {
        var testValues = mutableListOf<PressureValue>()
        this.activity?.assets?.open("sample_records/01234_正弦波3号_2019-01-11 10-30-00.csv")
            ?.let { InputStreamReader(it, Charsets.UTF_8) }
            ?.forEachLine {
                val data = it.split(",")
                val date = SimpleDateFormat(RecordDateFormatText, Locale.US).parse(data[0])
                testValues.add(PressureValue(date.time, data[1].toFloat()))
            }

        this.values = testValues

        requireView().findViewById<TextView>(R.id.text_connection_state)?.apply {
            this.text = getString(R.string.connected)
        }
        requireView().findViewById<Button>(R.id.button_start)?.apply {
            this.isEnabled = true
        }
        requireView().findViewById<Button>(R.id.button_save)?.apply {
            this.isEnabled = true
        }

        this.isSaved = false

        requireView().findViewById<TextView>(R.id.text_pressure)?.apply {
            val valueString = String.format("%.2f", 5.11f)
            this.text = valueString
        }

    }

    //////////////////////////////////
    /////////////// sample record list作成

    // テストデータ保存、シミュレータ用
    private fun saveTestData() {
        var testValues = mutableListOf<PressureValue>()
        this.activity?.assets?.open("sample_records/01234_正弦波3号_2019-01-11 10-30-00.csv")
            ?.let { InputStreamReader(it, Charsets.UTF_8) }
            ?.forEachLine {
                val data = it.split(",")
                val date = SimpleDateFormat(RecordDateFormatText, Locale.US).parse(data[0])
                testValues.add(PressureValue(date.time, data[1].toFloat()))
            }
        // 30分
        val endTimeMills = testValues.first().time + 1000 * 60 * 30
        val length = testValues.size
        val startTimeMills = testValues.last().time + 100

        for (indexedTime in (startTimeMills..endTimeMills step 100).withIndex()) {
            val pressure = testValues[indexedTime.index % length].pressure
            testValues.add(PressureValue(indexedTime.value, pressure))
        }

        val recordsPath = this.getRecordsPath() ?: return

        val recordsDir = File(recordsPath)
        if (!recordsDir.exists()) {
            recordsDir.mkdirs()
        }

        var patient_id = "0123456789"
        var patient_name = "30min"

        val dateString = testValues.first().time.formatFileNameDate()
        val recordFileName = patient_id + "_" + patient_name + "_" + dateString + ".csv"
        val recordFile = File(recordsDir, recordFileName)
        if (recordFile.exists()) {
            return
        }
        val task = SaveRecordTask(testValues, recordFile.path, { Toast.makeText(this@RecordingFragment.getActivity(), "Save test data", Toast.LENGTH_SHORT).show() })
        task.execute()

    }

    //////////////////////////////////////////////////  非同期処理
    /**
     * 「SaveRecordTask」非同期クラス
     */

    internal class SaveRecordTask(
        private val values: List<PressureValue>,
        private val recordFilePath: String,
        private val completionHandler: (() -> Unit)? = null,
        private val failureHandler: (() -> Unit)? = null
    ) {
        /**
         * Writes values to recordFilePath as CSV on a new single-thread executor, then runs
         * completionHandler on the main thread, or failureHandler if the file can't be written.
         */
        fun execute(vararg params: String) {
            strParams = params.toString()
            // Each save gets its own executor and thread, so two saves run on separate threads.
            val executorService: ExecutorService = Executors.newSingleThreadExecutor()
            executorService.submit(AsyncRunnable())
            // The thread ends once the write is done.
            executorService.shutdown()
        }

        lateinit var strParams : String

        /**
         * Builds the whole CSV in memory, one line per point in list order, the formatted time, a
         * comma and a space, the pressure and a newline; then writes it in one call that creates
         * or replaces the file. An IOException from the write reaches run.
         */
        fun doInBackground() {
            // CSVのフォーマット
            val dateTimeFormat =
                SimpleDateFormat(RecordDateFormatText, Locale.US)
            var csv = ""
            this.values.forEach {
                val dateTimeString = dateTimeFormat.format(Date(it.time))
                csv += "$dateTimeString, ${it.pressure}\n"
            }
            File(this.recordFilePath).writeText(csv)
        }

        fun onPostExecute() {
            this.completionHandler?.invoke()
        }

        /**
         * Runs on the executor thread; the handler is bound to the main looper, so its posts land
         * on the main thread whichever thread builds it.
         */
        inner class AsyncRunnable() : Runnable {
            /**
             * Exposes the enclosing task to code holding this runnable.
             */
            val saveRecordTask: SaveRecordTask get() = this@SaveRecordTask

            private var result: Unit? = null

            //ハンドラ
            var handler: Handler

            init {
                //UIスレッドを取得
                handler = Handler(Looper.getMainLooper())

            }

            override fun run() {
                //doInBackground
                try {
                    // An IOException, for example a directory that cannot be written, posts the
                    // failure handler and skips completion.
                    result = doInBackground()
                } catch (e: IOException) {
                    e.printStackTrace()
                    handler.post { failureHandler?.invoke() }
                    return
                }

                //バックグラウンド処理完了
                //UIスレッドで実行
                handler.post(PostExecuteRunnable(this))
            }
        }
    }

    //////////////////////////////////////
    /////////////////////////////////////
    /**
    　* SeekBarメソッド
      **/

    private fun SeekbarControl() {        // 閾値設定ダイアログ
        var seekAns: Float = 0.0f
        // Sizes are dp times the screen density; at density 2.0 the side buttons are 200 px, the
        // single plus and minus buttons 150 px and the value column 160 px wide. The margins below
        // are raw pixels.
        val scale = resources.getDisplayMetrics().density
        val button_all_Width = (100 * scale).toInt()
        val button_pm_Width = (75 * scale).toInt()
        val text_Width = (80 * scale).toInt()

        // ボタンの大きさの設定
        var up_plus_buttonLayoutParams = LinearLayout.LayoutParams(button_pm_Width, LinearLayout.LayoutParams.WRAP_CONTENT)
        var under_plus_buttonLayoutParams = LinearLayout.LayoutParams(button_pm_Width, LinearLayout.LayoutParams.WRAP_CONTENT)
        var up_minus_buttonLayoutParams = LinearLayout.LayoutParams(button_pm_Width, LinearLayout.LayoutParams.WRAP_CONTENT)
        var under_minus_buttonLayoutParams = LinearLayout.LayoutParams(button_pm_Width, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Threshold_textLayoutParams
        var TextLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        var Threshold_up_LayoutParams = LinearLayout.LayoutParams(text_Width, LinearLayout.LayoutParams.WRAP_CONTENT)
        var Threshold_under_LayoutParams = LinearLayout.LayoutParams(text_Width, LinearLayout.LayoutParams.WRAP_CONTENT)

        // レイアウトの大きさの設定
        var layout_LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        var button_all_LayoutParams = LinearLayout.LayoutParams(button_all_Width, LinearLayout.LayoutParams.MATCH_PARENT)

        // 余白と詳細設定
        layout_LayoutParams.gravity = Gravity.CENTER
        Threshold_up_LayoutParams.gravity = Gravity.CENTER
        Threshold_under_LayoutParams.gravity = Gravity.CENTER
        TextLayoutParams.gravity = Gravity.CENTER


        button_all_LayoutParams.setMargins(30, 0, 30, 0)
        up_plus_buttonLayoutParams.setMargins(0, 0, 0, 10)
        under_plus_buttonLayoutParams.setMargins(0, 10, 0, 0)
        up_minus_buttonLayoutParams.setMargins(0, 0, 0, 10)
        under_minus_buttonLayoutParams.setMargins(0, 10, 0, 0)
        Threshold_up_LayoutParams.setMargins(20, 0, 20, 30)
        Threshold_under_LayoutParams.setMargins(20, 30, 20, 0)
        layout_LayoutParams.setMargins(0, 5, 0, 5)

        // 閾値上レイアウト作成
        val layout_up = LinearLayout(activity!!)
        layout_up.layoutParams = layout_LayoutParams

        // Threshold_Highテキストビュー作成
        val text_title_up = TextView(activity!!)
        text_title_up.text = "閾値上"
        text_title_up.textSize = 22.0f
        text_title_up.setTextColor(Color.parseColor("#000000"))
        text_title_up.layoutParams = TextLayoutParams

        //Texトビューをレイアウトに入れる
        layout_up.addView(text_title_up)


        // ボタンのレイアウト作成
        val layout_button = LinearLayout(activity!!)
        layout_button.layoutParams = layout_LayoutParams
        layout_button.orientation = LinearLayout.HORIZONTAL


        //上下のマイナスボタン
        val button_all_minus = Button(activity!!)
        button_all_minus.text = "ー"
        button_all_minus.textSize = 35.0f
        button_all_minus.setTextColor(Color.parseColor("#FFFFFF"))
        button_all_minus.setBackgroundResource(R.drawable.dialogbutton_backcolor)

        // 2つのマイナスボタン用のレイアウト
        val layout_button_minus = LinearLayout(activity!!)
        layout_button_minus.layoutParams = layout_LayoutParams
        layout_button_minus.orientation = LinearLayout.VERTICAL

        // 2つのマイナスボタン作成
        val button_up_minus = Button(activity!!)        // 上ボタン
        button_up_minus.text = "ー"
        button_up_minus.textSize = 35.0f
        button_up_minus.setTextColor(Color.parseColor("#FFFFFF"))
        button_up_minus.setBackgroundResource(R.drawable.dialogbutton_backcolor)
        layout_button_minus.addView(button_up_minus)

        val button_under_minus = Button(activity!!)// 下ボタン
        button_under_minus.text = "ー"
        button_under_minus.textSize = 35.0f
        button_under_minus.setTextColor(Color.parseColor("#FFFFFF"))
        button_under_minus.setBackgroundResource(R.drawable.dialogbutton_backcolor)
        layout_button_minus.addView(button_under_minus)

        // textレイアウト作成
        val layout_text = LinearLayout(activity!!)
        layout_text.layoutParams = layout_LayoutParams
        layout_text.orientation = LinearLayout.VERTICAL

        // 閾値のテキスト作成
        val text_up = TextView(activity!!)
        // The dialog's values start from the shared positions, shown as tenths.
        seekAns = seekBarHigh_position.toFloat()
        seekAns = (seekAns * 0.1).toFloat()
        text_up.text = seekAns.toString()
        text_up.textSize = 35.0f
        text_up.setTextColor(Color.parseColor("#000000"))
        text_up.gravity = Gravity.CENTER
        layout_text.addView(text_up)

        val text_under = TextView(activity!!)
        seekAns = seekBarLow_position.toFloat()
        seekAns = (seekAns * 0.1).toFloat()
        text_under.text = seekAns.toString()
        text_under.textSize = 35.0f
        text_under.gravity = Gravity.CENTER
        text_under.setTextColor(Color.parseColor("#000000"))
        layout_text.addView(text_under)

        // 2つのプラスボタンレイアウト作成
        val layout_button_plus = LinearLayout(activity!!)
        layout_button_plus.layoutParams = layout_LayoutParams
        layout_button_plus.orientation = LinearLayout.VERTICAL

        // 2つのプラスボタン作成
        val button_up_plus = Button(activity!!)     // 上のボタン
        button_up_plus.text = "＋"
        button_up_plus.textSize = 35.0f
        button_up_plus.setTextColor(Color.parseColor("#FFFFFF"))
        button_up_plus.setBackgroundResource(R.drawable.dialogbutton_backcolor)
        layout_button_plus.addView(button_up_plus)

        val button_under_plus = Button(activity!!)  // 下のボタン
        button_under_plus.text = "＋"
        button_under_plus.textSize = 35.0f
        button_under_plus.setTextColor(Color.parseColor("#FFFFFF"))
        button_under_plus.setBackgroundResource(R.drawable.dialogbutton_backcolor)
        layout_button_plus.addView(button_under_plus)

        val button_all_plus = Button(activity!!)   // プラスボタン作成
        button_all_plus.text = "＋"
        button_all_plus.textSize = 35.0f
        button_all_plus.setTextColor(Color.parseColor("#FFFFFF"))
        button_all_plus.setBackgroundResource(R.drawable.dialogbutton_backcolor)

        // 上下のマイナスボタンの配置
        up_minus_buttonLayoutParams.gravity = Gravity.CENTER
        under_minus_buttonLayoutParams.gravity = Gravity.CENTER

        // 上下のプラスボタンの配置
        up_plus_buttonLayoutParams.gravity = Gravity.CENTER
        under_plus_buttonLayoutParams.gravity = Gravity.CENTER


        button_all_minus.layoutParams = button_all_LayoutParams
        button_up_minus.layoutParams = up_minus_buttonLayoutParams
        button_under_minus.layoutParams = under_minus_buttonLayoutParams
        button_up_plus.layoutParams = up_plus_buttonLayoutParams
        button_under_plus.layoutParams = under_plus_buttonLayoutParams
        button_all_plus.layoutParams = button_all_LayoutParams
        text_up.layoutParams = Threshold_up_LayoutParams
        text_under.layoutParams = Threshold_under_LayoutParams


        // The middle row reads left to right: lower both, the two single minus buttons stacked,
        // the two values, the two single plus buttons, raise both.
        layout_button.addView(button_all_minus)     //ー 　すべて
        layout_button.addView(layout_button_minus)  //ー
        layout_button.addView(layout_text)        //値
        layout_button.addView(layout_button_plus)   //＋
        layout_button.addView(button_all_plus)      //＋ 　すべて

        // 閾値下レイアウト作成
        val layout_under = LinearLayout(activity!!)
        layout_under.layoutParams = layout_LayoutParams

        // 閾値下テキスト作成
        val text_title_under = TextView(activity!!)
        text_title_under.text = "閾値下"
        text_title_under.textSize = 22.0f
        text_title_under.setTextColor(Color.parseColor("#000000"))
        text_title_under.layoutParams = TextLayoutParams
        layout_under.addView(text_title_under)

        // 押された時の処理
        button_all_minus.setOnClickListener {
            // Lowers both thresholds by one step while low stays at 0 or above. Low moves first:
            // with low 20 and high 21, lowering high first would meet low 20 and the high bar's
            // listener would push it back to 21; in this order low goes to 19, then high to 20.
            if(requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress-1>=0) {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress -= 1
                seekBarLow_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress
                seekAns = seekBarLow_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                requireView().findViewById<TextView>(R.id.View_Low)?.apply {
                    this.text = seekAns.toString()
                }
                text_under.text = seekAns.toString()

                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress -= 1
                seekBarHigh_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress
                seekAns = seekBarHigh_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_up.text = seekAns.toString()
            }
        }
        // 上ボタン
        button_up_minus.setOnClickListener {
            // Lowers high only while it stays above low; with low 20 and high 21 it is refused.
            if (requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress <
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress - 1) {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress -= 1
                seekBarHigh_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress
                seekAns = seekBarHigh_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_up.text = seekAns.toString()
            }
        }
        // 下ボタン
        button_under_minus.setOnClickListener {
            // Lowers low only while it stays at 0 or above.
            if (requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress - 1 >= 0){
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress -= 1
                seekBarLow_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress
                seekAns = seekBarLow_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_under.text = seekAns.toString()
            }
        }

        button_up_plus.setOnClickListener {
            // Raises high only while it stays at 100 or below.
            if (100 >= requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress + 1) {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress += 1
                seekBarHigh_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress
                seekAns = seekBarHigh_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_up.text = seekAns.toString()
            }
        }

        // 下ボタン・プラス
        button_under_plus.setOnClickListener {
            // Raises low only while it stays below high.
            if(requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress >
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress + 1) {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress += 1
                seekBarLow_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress
                seekAns = seekBarLow_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_under.text = seekAns.toString()
            }
        }
        // Raises both while high can still rise; high moves first so the low bar's listener, which
        // needs low below high, accepts the new low. Low 20 and high 21 become 21 and 22, shown as
        // 2.1 and 2.2.
        button_all_plus.setOnClickListener {
            if (100 >= requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress + 1) {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress += 1
                seekBarHigh_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).progress
                seekAns = seekBarHigh_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_up.text = seekAns.toString()

                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress += 1
                seekBarLow_position = requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).progress
                seekAns = seekBarLow_position.toFloat()
                seekAns = (seekAns * 0.1).toFloat()
                text_under.text = seekAns.toString()
            }
        }

        // 上下のレイアウトをひとつのレイアウトに入れるためのレイアウト作成
        val layout_all = LinearLayout(activity!!)
        layout_all.layoutParams = layout_LayoutParams
        layout_all.orientation = LinearLayout.VERTICAL
        layout_all.addView(layout_up)
        layout_all.addView(layout_button)
        layout_all.addView(layout_under)

        // ダイアログのタイトル
        val titleView = TextView(activity!!)
        titleView.setText("閾値設定")
        titleView.setTextSize(20f)
        titleView.setTextColor(Color.WHITE)
        titleView.setBackgroundColor(Color.parseColor("#5B9BD5"))    //ダイアログタイトル背景色
        titleView.setPadding(10, 10, 10, 10)
        titleView.setGravity(Gravity.START)                  //重力方向の配置設定(今回は左端)

        //テーマ設定（アラートダイアログのデザインテーマ）
        val context = ContextThemeWrapper(activity!!, R.style.Theme_AppCompat_Light_Dialog)
        // ダイアログのレイアウト設定
        val builder = AlertDialog.Builder(context)
        builder.setView(layout_all)
        builder.setCustomTitle(titleView)   // カスタムタイトルを設定

        // ダイアログ作成
        val alertDialog = builder.create()
        // layoutParams設定
        val lp = alertDialog.getWindow()?.getAttributes()
        // Anchors the dialog window at the bottom end of the screen.
        lp?.gravity = Gravity.BOTTOM or Gravity.END
        alertDialog.getWindow()?.setAttributes(lp)

        // The dialog has no buttons of its own: each tap applies at once to the bars and the
        // shared positions, so closing it keeps every change.
        alertDialog.show()  // ダイアログ表示

    }


    // Locks both threshold bars: disabled, with the inactive thumbs and one colour on all four
    // labels. Skipped while the bars are hidden; otherwise posted to the main looper, so it runs
    // on the main thread after the current event.
    internal fun seekbarInvalidate() {
        if (!verticalSeekBarFlag) {
            return
        }

        mSeekBarHandler.post {
            this@RecordingFragment.apply {
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setEnabled(false)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setEnabled(false)
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarHigh).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_high_false, null))
                requireView().findViewById<VerticalSeekBar>(R.id.VerticalSeekBarLow).setThumb(ResourcesCompat.getDrawable(resources, R.drawable.custom_seekbar_low_false, null))
                requireView().findViewById<TextView>(R.id.View_title_High)?.setTextColor(Color.parseColor("#ffaf3d"))
                requireView().findViewById<TextView>(R.id.View_High)?.setTextColor(Color.parseColor("#ffaf3d"))
                requireView().findViewById<TextView>(R.id.View_title_Low)?.setTextColor(Color.parseColor("#ffaf3d"))
                requireView().findViewById<TextView>(R.id.View_Low)?.setTextColor(Color.parseColor("#ffaf3d"))

            }
        }
    }
}
