/*
 * Tests the prompts that the app raises when Bluetooth, the location permission or the location
 * setting is missing, and that scanning waits for all three. Prompts come one at a time, Bluetooth
 * first, and each answer leads on to the next check. The Bluetooth alert's receiver for
 * ACTION_STATE_CHANGED is counted through the application's registered receivers, to show that
 * answering the alert drops it.
 */
package jp.co.meldatra.android.air_fix

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device settings guidance. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {

    /**
     * The receivers that listen for Bluetooth state changes, filtered out of every receiver the
     * application holds.
     */
    private fun bluetoothReceivers(app: AppUnderTest) = shadowOf(app.phone.application).registeredReceivers
        .filter { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }

    /** OK turns Bluetooth on behind the overlay; STATE_ON hides it, the alert goes, the scan starts. */
    @Test
    fun bluetoothOffAlertTurnsItOnAndScans() {
        val app = AppUnderTest(bluetoothOn = false).start()
        assertTrue(app.activeScans().isEmpty())

        (app.dialog(DialogTag.bluetoothSettingAlert)!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the main looper runs here, so the overlay is still visible. phone.idleUntil below
        // lets the state change come through.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.phone.bluetoothAdapter.isEnabled)
        assertEquals(View.VISIBLE, app.view<View>(R.id.view_progress).visibility)

        assertTrue(app.phone.idleUntil { app.activeScans().isNotEmpty() })
        assertEquals(View.GONE, app.view<View>(R.id.view_progress).visibility)
        assertNull(app.dialog(DialogTag.bluetoothSettingAlert))
        // Whether Bluetooth came on or the alert was cancelled, no state receiver may be left
        // registered.
        assertTrue(bluetoothReceivers(app).isEmpty())
        app.connect()
    }

    // The branches of checkDeviceSettings, in its order: Bluetooth, location permission, location setting.

    @Test
    fun bluetoothOffAlertCancelDropsTheReceiver() {
        val app = AppUnderTest(bluetoothOn = false).start()
        assertEquals(1, bluetoothReceivers(app).size)

        app.clickAlert(DialogTag.bluetoothSettingAlert, AlertDialog.BUTTON_NEGATIVE)

        assertTrue(bluetoothReceivers(app).isEmpty())
        assertFalse(app.phone.bluetoothAdapter.isEnabled)
        assertTrue(app.activeScans().isEmpty())
    }

    @Test
    fun locationPermissionIsRequestedAndAGrantStartsTheScan() {
        val app = AppUnderTest(locationPermission = false).start()
        assertTrue(shadowOf(app.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(app.activeScans().isEmpty())

        // The grant is set on the phone as well as in the answer, so a permission check and the
        // result array agree.
        app.phone.grantLocationPermission()
        app.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)

        assertEquals(1, app.activeScans().size)
    }

    @Test
    fun locationOffAlertOpensTheLocationSettings() {
        val app = AppUnderTest(locationOn = false).start()

        app.clickAlert(DialogTag.locationSettingAlert, AlertDialog.BUTTON_POSITIVE)

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun withEverythingOffOnePromptIsRaisedAtATimeInOrder() {
        val app = AppUnderTest(bluetoothOn = false, locationPermission = false, locationOn = false).start()
        // A pause and resume runs the settings check again; it must not add a second Bluetooth
        // alert or receiver.
        app.controller.pause().resume()
        app.phone.idle()
        assertEquals(1, app.activity.supportFragmentManager.fragments.count { it.tag == DialogTag.bluetoothSettingAlert })
        assertEquals(1, bluetoothReceivers(app).size)
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertNull(app.dialog(DialogTag.locationSettingAlert))

        // OK on the Bluetooth alert moves on to the permission request, and the location alert has
        // not been raised yet.
        app.clickAlert(DialogTag.bluetoothSettingAlert, AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(app.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertNull(app.dialog(DialogTag.locationSettingAlert))

        app.phone.grantLocationPermission()
        app.answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        assertNotNull(app.dialog(DialogTag.locationSettingAlert))
        // The location setting is still off, so only its alert shows and no scan runs.
        assertTrue(app.activeScans().isEmpty())
    }
}
