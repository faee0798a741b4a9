package jp.co.meldatra.android.air_fix

import android.widget.Button
import android.widget.ImageView

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: find and connect the sensor, the battery level. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun scanFindsTheSensorAndConnects() {
        val app = AppUnderTest().start()
        assertEquals("searching", app.text(R.id.text_connection_state))
        assertEquals(1, app.activeScans().size)

        app.connect()

        assertTrue(app.view<Button>(R.id.button_start).isEnabled)
        assertTrue(app.activeScans().isEmpty())
        assertEquals(app.sensor.address, PreferenceManager.getDefaultSharedPreferences(app.activity)
            .getString(Key.connectedDeviceAddress, null))
    }

    @Test
    fun lostConnectionShowsNoPressureAndScansAgain() {
        val app = AppUnderTest().start().connect()

        app.sensor.dropConnection()

        assertTrue(app.phone.idleUntil { app.text(R.id.text_pressure) == "--" && app.activeScans().isNotEmpty() })
        assertEquals("searching", app.text(R.id.text_connection_state))
        assertFalse(app.view<Button>(R.id.button_start).isEnabled)
        app.connect()
    }

    @Test
    fun storedAddressReconnectsWithoutScanning() {
        val first = AppUnderTest().start().connect()
        first.controller.pause().stop().destroy()

        val app = AppUnderTest().start()
        assertTrue(app.phone.idleUntil { app.text(R.id.text_connection_state) == "connected" })
        assertTrue(app.activeScans().isEmpty())
    }

    @Test
    fun statusSetsTheBatteryIconByLevel() {
        val app = AppUnderTest().start().connect()
        mapOf(19 to R.drawable.ic_battery_30, 20 to R.drawable.ic_battery_60, 21 to R.drawable.ic_battery_60,
            22 to R.drawable.ic_battery_full).forEach { (battery, icon) ->
            app.sensor.sendStatus(battery)
            assertEquals("battery $battery", icon,
                shadowOf(app.view<ImageView>(R.id.image_battery).drawable).createdFromResId)
        }
    }
}
