/*
 * Scans with the pre-Lollipop BluetoothAdapter.startLeScan API and uses the presence of the
 * LeScanCallback as the scanning flag. performScan creates the callback and starts the scan, and
 * stopScan stops it with the same instance and clears it. Results carry only the device, its RSSI
 * and its name, so service UUIDs are always reported as null.
 */
package jp.co.meldatra.android.air_fix.bluetooth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

@Suppress("DEPRECATION")
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BTLEDeviceScanner_JellyBean(adapter: BluetoothAdapter) : BTLEDeviceScanner(adapter) {

    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null

    private var mHandler: Handler? = null

    override fun isScanning(): Boolean = (mLeScanCallback != null)

    private fun getLeScanCallback() =
            BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
                notifyScanResult(device, rssi, device.name ?: "")
            }

    override fun performScan(uuids: Array<UUID>?) {
        // A second call while a scan is running is ignored, so the running scan keeps its UUID
        // filter.
        if (mLeScanCallback != null) return

        mLeScanCallback = getLeScanCallback()
        mHandler = Handler(Looper.getMainLooper())

        bluetoothAdapter.startLeScan(uuids, mLeScanCallback)
    }

    private fun performScanRecursively(uuids: Array<UUID>?) {
        bluetoothAdapter.startLeScan(uuids, mLeScanCallback)
        mHandler!!.postDelayed({
            if (mLeScanCallback != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback)
                performScanRecursively(uuids)
            }
        }, 1000)
    }

    override fun stopScan() {
        if (mLeScanCallback != null) {
            // stopLeScan must be given the same callback instance that was passed to startLeScan.
            bluetoothAdapter.stopLeScan(mLeScanCallback)
            mLeScanCallback = null
            mHandler = null
        }
    }

    override fun restartScan(uuids: Array<UUID>?) {
    }
}
