/*
 * Stand-in for the phone around the app (the Android host here is Robolectric): its Bluetooth
 * switch, its location permission and setting, and its main thread. It plays them through
 * Robolectric's public shadows, and sends the Bluetooth ACTION_STATE_CHANGED broadcast that a
 * phone sends when the app turns Bluetooth on (Robolectric's adapter sends none).
 * It lives on the test class path only, never in the app.
 */
package standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandInPhone(val application: Application = RuntimeEnvironment.getApplication()) {

    val bluetoothAdapter: BluetoothAdapter =
        (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Whether the apps have been told that Bluetooth is on. */
    private var announcedBluetoothOn = bluetoothAdapter.isEnabled

    fun setBluetoothOn(on: Boolean) {
        shadowOf(bluetoothAdapter).setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        shadowOf(bluetoothAdapter).setEnabled(on)
        announcedBluetoothOn = on
    }

    fun grantLocationPermission() {
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun setLocationOn(on: Boolean) {
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(on)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /**
     * Runs what is due on the main thread, then tells the apps that Bluetooth has turned on where
     * one of them turned it on, and runs what that brings. Call it on the main (test) thread.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val on = bluetoothAdapter.isEnabled
        if (on != announcedBluetoothOn) {
            announcedBluetoothOn = on
            application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, if (on) BluetoothAdapter.STATE_OFF else BluetoothAdapter.STATE_ON))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Lets the main thread and the app's own threads run until [condition] holds or [seconds] of
     * real time have passed; tells which.
     */
    fun idleUntil(seconds: Double = 10.0, condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            idle()
            if (condition()) return true
            if (System.nanoTime() > deadline) return false
            Thread.sleep(10)
        }
    }
}
