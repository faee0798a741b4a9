/*
 * Starts the app and checks that container_main holds a RecordingFragment with its graph,
 * connection, pressure, battery, patient fields and save button. Before any sensor connects, the
 * pressure reads "--" and start is disabled. After recreate exactly one RecordingFragment must
 * exist.
 */
package jp.co.meldatra.android.air_fix

import android.view.View
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheRecordingScreenInContainerMain() {
        val app = AppUnderTest().start()

        val fragment = app.activity.supportFragmentManager.findFragmentById(R.id.container_main)
        // The exact class is compared, so a subclass in the container would fail.
        assertEquals(RecordingFragment::class.java, fragment?.javaClass)
        listOf(R.id.view_pressure_graph, R.id.text_connection_state, R.id.text_pressure,
            R.id.image_battery, R.id.edit_patient_id, R.id.edit_patient_name, R.id.button_save)
            .forEach { assertNotNull(fragment!!.requireView().findViewById<View>(it)) }
        assertEquals("--", app.text(R.id.text_pressure))
        assertEquals("searching", app.text(R.id.text_connection_state))
        assertFalse(app.view<Button>(R.id.button_start).isEnabled)

        // A configuration change brings back the one screen that there was, and adds none.
        app.controller.recreate()
        assertEquals(1, app.activity.supportFragmentManager.fragments.count { it is RecordingFragment })
    }
}
