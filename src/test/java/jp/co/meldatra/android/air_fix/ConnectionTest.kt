/*
 * Covers finding and connecting to the sensor through AppUnderTest. One scan starts with the app
 * and stops on connect, and the sensor's address is stored. The app then reconnects from that
 * address without scanning, and scans again when the link drops. The battery icon follows the
 * status level. Two tests work below the screen: AirFixDevice driven on its own executor against a
 * shadow GATT, and the pre-Lollipop scanner fed a raw LE scan callback.
 */
package jp.co.meldatra.android.air_fix

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.widget.Button
import android.widget.ImageView

import androidx.preference.PreferenceManager

import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

import jp.co.meldatra.android.air_fix.bluetooth.BTLEDeviceScanner
import jp.co.meldatra.android.air_fix.bluetooth.BTLEDeviceScanner_JellyBean
import jp.co.meldatra.android.air_fix.device.AirFixDevice
import jp.co.meldatra.android.air_fix.device.ServiceUUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Find and connect the sensor, the battery level. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun scanFindsTheSensorAndConnects() {
        val app = AppUnderTest().start()
        assertEquals("searching", app.text(R.id.text_connection_state))
        // Exactly one LE scan runs while searching; the test below expects none once connected.
        assertEquals(1, app.activeScans().size)

        app.connect()

        assertTrue(app.view<Button>(R.id.button_start).isEnabled)
        assertTrue(app.activeScans().isEmpty())
        // The address goes into default shared preferences under Key.connectedDeviceAddress, which
        // storedAddressReconnectsWithoutScanning depends on.
        assertEquals(app.sensor.address, PreferenceManager.getDefaultSharedPreferences(app.activity)
            .getString(Key.connectedDeviceAddress, null))
    }

    @Test
    fun lostConnectionShowsNoPressureAndScansAgain() {
        val app = AppUnderTest().start().connect()

        app.sensor.dropConnection()

        // idleUntil runs the phone until both hold: the pressure reads "--" and a new scan has
        // started.
        assertTrue(app.phone.idleUntil { app.text(R.id.text_pressure) == "--" && app.activeScans().isNotEmpty() })
        assertEquals("searching", app.text(R.id.text_connection_state))
        assertFalse(app.view<Button>(R.id.button_start).isEnabled)
        app.connect()
    }

    @Test
    fun storedAddressReconnectsWithoutScanning() {
        val first = AppUnderTest().start().connect()
        // The first activity is destroyed, but its stored address stays in the shared preferences
        // that the second app reads.
        first.controller.pause().stop().destroy()

        val app = AppUnderTest().start()
        assertTrue(app.phone.idleUntil { app.text(R.id.text_connection_state) == "connected" })
        assertTrue(app.activeScans().isEmpty())
    }

    @Test
    fun statusSetsTheBatteryIconByLevel() {
        val app = AppUnderTest().start().connect()
        // 19 gives the 30 icon, 20 and 21 the 60 icon, 22 the full icon. So the icon changes
        // between 19 and 20 and between 21 and 22.
        mapOf(19 to R.drawable.ic_battery_30, 20 to R.drawable.ic_battery_60, 21 to R.drawable.ic_battery_60,
            22 to R.drawable.ic_battery_full).forEach { (battery, icon) ->
            app.sensor.sendStatus(battery)
            assertEquals("battery $battery", icon,
                shadowOf(app.view<ImageView>(R.id.image_battery).drawable).createdFromResId)
        }
    }

    @Test
    fun eventsWhileTheListIsOpenLeaveTheScreenToCatchUpWhenItComesBack() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_menu)
        app.click(R.id.button_list)

        // The status and the disconnect arrive while the list screen covers the recording screen.
        // connect() after Back passes only if the recording screen caught up and is searching
        // again.
        app.sensor.sendStatus(19)
        app.sensor.dropConnection()
        app.phone.idle()

        app.activity.onBackPressed()
        app.phone.idle()
        app.connect()
    }

    @Test
    fun aLinkLostWhileConnectingClosesTheGattSoTheDeviceCanConnectAgain() {
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:03")
        val gatts = Collections.synchronizedList(mutableListOf<BluetoothGatt>())
        shadowOf(remote).setGattConnectionInterceptor { gatts += it }
        val worker = Executors.newSingleThreadExecutor()
        val device = AirFixDevice(remote, worker)

        device.connect(RuntimeEnvironment.getApplication())
        // An empty task on the single-thread executor returns only after the connect work queued
        // before it has run.
        worker.submit {}.get()
        // The link is reported lost before it ever came up. The second connect must find the first
        // GATT closed and open a second one.
        shadowOf(gatts[0]).gattCallback.onConnectionStateChange(gatts[0], 0, BluetoothProfile.STATE_DISCONNECTED)
        device.connect(RuntimeEnvironment.getApplication())
        worker.submit {}.get()

        assertTrue(shadowOf(gatts[0]).isClosed)
        assertEquals(2, gatts.size)
    }

    @Test
    fun theScannerBeforeLollipopReportsADeviceWithoutAName() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val names = mutableListOf<String>()
        val scanner = BTLEDeviceScanner_JellyBean(adapter)
        scanner.setCallback(object : BTLEDeviceScanner.Callback {
            override fun onScanResult(device: BluetoothDevice, rssi: Int, name: String, serviceUUIDs: List<UUID>?) { names += name }
            override fun onScanStop() = Unit
        })
        scanner.startScan(arrayOf(ServiceUUID), -1)

        // An empty advertisement carries no name, so the scanner reports "" instead of leaving the
        // device out.
        shadowOf(adapter).singleLeScanCallback.onLeScan(adapter.getRemoteDevice("A4:C1:38:00:00:04"), -50, ByteArray(0))
        scanner.stopScan()

        assertEquals(listOf(""), names)
    }
}
