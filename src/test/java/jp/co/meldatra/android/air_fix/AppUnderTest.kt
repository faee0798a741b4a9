package jp.co.meldatra.android.air_fix

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import standin.StandInPhone
import standin.StandInSensor

/**
 * The app started as its users start it: MainActivity on a phone (Bluetooth, location permission
 * and location as given) beside the stand-in sensor.
 */
internal class AppUnderTest(
    bluetoothOn: Boolean = true,
    locationPermission: Boolean = true,
    locationOn: Boolean = true,
    battery: Int = 22
) {
    val phone = StandInPhone()
    val sensor = StandInSensor(phone, "A4:C1:38:00:00:01", "Air-Fix", battery)
    lateinit var controller: ActivityController<MainActivity>

    init {
        phone.setBluetoothOn(bluetoothOn)
        if (locationPermission) phone.grantLocationPermission()
        phone.setLocationOn(locationOn)
    }

    val activity: MainActivity get() = controller.get()

    val fragment: RecordingFragment
        get() = activity.supportFragmentManager
            .findFragmentByTag(RecordingFragment::class.java.name) as RecordingFragment

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun start(): AppUnderTest {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        phone.idle()
        return this
    }

    /** Lets the sensor be found by the app's scan and waits until the app shows "connected". */
    fun connect(): AppUnderTest {
        check(phone.idleUntil { sensor.advertise() > 0 }) { "the app did not scan" }
        check(phone.idleUntil { text(R.id.text_connection_state) == "connected" }) { "the app did not connect" }
        return this
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        phone.idle()
    }

    /** The app's scans that are running. */
    fun activeScans() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans

    /** The dialog that the app shows under [tag], if it shows one. */
    fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    /** Answers the app's last permission request with [result] for each permission, as a user's tap would. */
    fun answerPermissionRequest(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        phone.idle()
    }

    /** Taps the button [which] of the alert that the app shows under [tag]. */
    fun clickAlert(tag: String, which: Int) {
        (dialog(tag)!!.dialog as AlertDialog).getButton(which).performClick()
        phone.idle()
    }
}
