/*
 * Picks a BLE scanner implementation by Android API level and drives it. startScan asks the
 * subclass to begin scanning, arms a main-thread timeout that stops the scan and reports
 * onScanStop, and starts a background Timer that asks the subclass to restart a running scan.
 * Subclasses report each found device through notifyScanResult, which forwards it to the single
 * registered Callback.
 */
package jp.co.meldatra.android.air_fix.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

abstract class BTLEDeviceScanner(protected val bluetoothAdapter: BluetoothAdapter) {

    companion object {
        fun create(adapter: BluetoothAdapter): BTLEDeviceScanner {
            return when {
                // API 21 and up uses the android.bluetooth.le scanner; older devices fall back to
                // the adapter's LeScan API.
                Build.VERSION.SDK_INT >= 21 -> BTLEDeviceScanner_Lollipop(adapter)
                else -> BTLEDeviceScanner_JellyBean(adapter)
            }
        }
    }

    interface Callback {
        fun onScanResult(device: BluetoothDevice, rssi: Int, name: String, serviceUUIDs: List<UUID>?)
        fun onScanStop()
    }

    private var mCallback: Callback? = null

    private var mTimer: Timer? = null

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread whichever thread
     * called startScan.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    abstract fun isScanning(): Boolean

    fun setCallback(callback: Callback) {
        mCallback = callback
    }

    protected fun notifyScanResult(device: BluetoothDevice,
                                   rssi: Int, name: String, serviceUUIDs: List<UUID>? = null) {
        mCallback?.onScanResult(device, rssi, name, serviceUUIDs)
    }

    fun startScan(uuids: Array<UUID>?, timeoutMillis: Long) {
        performScan(uuids)

        // An earlier scan's timeout is dropped, so it can't stop this one.
        mHandler.removeCallbacksAndMessages(null)
        // A negative timeout means the scan runs until stopScan is called; zero posts a stop that
        // runs as soon as the main thread is free.
        if (timeoutMillis >= 0) {
            mHandler.postDelayed({
                if (this.isScanning()) {
                    this.stopScan()

                    mCallback?.onScanStop()
                }
            }, timeoutMillis)
        }

        // Restart the running scan periodically (not on ZTE devices)
        if (!TextUtils.equals(Build.MANUFACTURER, "ZTE") && mTimer == null) {
            // Created only once per scanner, so later startScan calls keep this first Timer and
            // the uuids it captured. It first fires after 10 s and then every 8 s, on the Timer's
            // own thread.
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    if (isScanning())
                        restartScan(uuids)
                }
            }, 10000, 8000)
        }
    }

    abstract fun performScan(uuids: Array<UUID>?)

    abstract fun stopScan()

    abstract fun restartScan(uuids: Array<UUID>?)
}
