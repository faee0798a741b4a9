/*
 * Scans with BluetoothLeScanner on API 21 and up, turning each UUID into a service filter and
 * scanning in balanced mode. A non-null ScanCallback marks a running scan, and stopScan also drops
 * the cached BluetoothLeScanner, so the next start fetches it from the adapter again. restartScan
 * stops the scan and rebuilds it with fresh filters and a new callback. The adapter's enabled
 * state is checked before every start or stop call.
 */
package jp.co.meldatra.android.air_fix.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.ArrayList
import java.util.UUID

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BTLEDeviceScanner_Lollipop(private val mBluetoothAdapter: BluetoothAdapter) : BTLEDeviceScanner(mBluetoothAdapter) {

    private var mBluetoothScanner: BluetoothLeScanner? = null

    private var mScanCallback: ScanCallback? = null

    private var mScanCount: Int = 0

    override fun isScanning(): Boolean = (mScanCallback != null)

    private fun getScanCallback(): ScanCallback {
        return object : ScanCallback() {
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                super.onBatchScanResults(results)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The UUIDs come from the advertisement record and are null when the record or its
                // UUID list is absent.
                val serviceUUIDs = result.scanRecord?.serviceUuids?.map { it.uuid }

                // Results that arrive after Bluetooth has been switched off are logged and not
                // forwarded.
                if (mBluetoothAdapter.isEnabled) {
                    notifyScanResult(result.device, result.rssi, result.scanRecord?.deviceName
                            ?: "", serviceUUIDs)
                    mScanCount++
                } else {
                    Log.d("Air-Fix", "SKIP Notify")
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
            }
        }
    }

    override fun performScan(uuids: Array<UUID>?) {
        if (mScanCallback != null) return

        // A null uuids array scans without filters; otherwise each UUID becomes one service
        // filter.
        val filters: ArrayList<ScanFilter>? = when (uuids) {
            null -> null
            else -> {
                arrayListOf<ScanFilter>().apply {
                    uuids.map {
                        ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
                    }.forEach { add(it) }
                }
            }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        mScanCallback = getScanCallback()
        if (mBluetoothScanner == null) {
            mBluetoothScanner = mBluetoothAdapter.bluetoothLeScanner
        }

        // The start is skipped while the adapter is off or returns no scanner.
        if (mBluetoothScanner != null && mBluetoothAdapter.isEnabled) {
            mBluetoothScanner?.startScan(filters, settings, mScanCallback)
        }
    }

    override fun stopScan() {
        if (mScanCallback != null) {
            // The stop request only reaches the scanner while the adapter is enabled, but both
            // fields are cleared either way, so isScanning turns false.
            if (mBluetoothAdapter.isEnabled) {
                mBluetoothScanner?.stopScan(mScanCallback)
            }
            mScanCallback = null
            mBluetoothScanner = null
        }
    }

    override fun restartScan(uuids: Array<UUID>?) {
        stopScan()

        val filters: ArrayList<ScanFilter>? = when (uuids) {
            null -> null
            else -> {
                arrayListOf<ScanFilter>().apply {
                    uuids.map {
                        ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
                    }.forEach { add(it) }
                }
            }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        if (mBluetoothScanner == null) {
            mBluetoothScanner = mBluetoothAdapter.bluetoothLeScanner
        }

        if (mBluetoothScanner != null && mBluetoothAdapter.isEnabled) {
            // Unlike performScan, the callback is created only when the scan actually starts, so
            // isScanning stays false after a restart while the adapter is off.
            mScanCallback = getScanCallback()
            mBluetoothScanner?.startScan(filters, settings, mScanCallback)
        }
    }

}
