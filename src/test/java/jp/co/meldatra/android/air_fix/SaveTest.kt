/*
 * Covers saving a finished recording: recorded runs Start, feeds pressures and presses Stop, which
 * leaves unsaved values, and enterPatient fills the patient fields. A save writes
 * recordsDir/id_name_date.csv with one "date, pressure" line per value. The storage permission is
 * either granted before the click or answered through answerPermissionRequest. Failures and
 * missing or bad fields end in toasts or the invalid character alert. Leaving the screen writes
 * the values to TemporaryValues.dat in the cache directory and the fields to the default shared
 * preferences, and a new start of the app reads both back.
 */
package jp.co.meldatra.android.air_fix

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.view.View
import android.widget.EditText

import androidx.preference.PreferenceManager

import java.io.File
import java.io.ObjectInputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Save a record, keep unsaved data. */
@RunWith(RobolectricTestRunner::class)
class SaveTest {

    /**
     * Stops before returning, so the values are recorded but unsaved and Save is enabled.
     */
    private fun recorded(vararg pressures: Float): AppUnderTest {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_start)
        app.sensor.sendPressure(*pressures)
        app.click(R.id.button_start)
        return app
    }

    /**
     * Sets the text directly, with no keyboard involved.
     */
    private fun AppUnderTest.enterPatient(id: String, name: String) {
        view<EditText>(R.id.edit_patient_id).setText(id)
        view<EditText>(R.id.edit_patient_name).setText(name)
    }

    @Test
    fun saveWritesTheRecordAsCsv() {
        val app = recorded(1.5f, 2.25f)
        app.enterPatient("0123", "Taro")
        // Granted before the click, so saving runs without a permission request.
        shadowOf(app.phone.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        app.click(R.id.button_save)

        // The toast only comes once the looper has run, so the phone idles until it appears.
        assertTrue(app.phone.idleUntil { ShadowToast.getTextOfLatestToast() == "The record was saved." })
        val values = app.view<PressureGraphView>(R.id.view_pressure_graph).values
        // The file name takes the first value's time through formatFileNameDate.
        val file = File(recordsDir, "0123_Taro_${values.first().time.formatFileNameDate()}.csv")
        assertEquals(values.map { "${formatRecordDate(java.util.Date(it.time))}, ${it.pressure}" }, file.readLines())
        // The pressures are written as Kotlin prints Floats: 1.5 and 2.25.
        assertEquals(listOf("1.5", "2.25"), file.readLines().map { it.substringAfter(", ") })
        assertEquals(View.GONE, app.view<View>(R.id.view_progress).visibility)
        // After a save, Start begins at once without the save alert, because the values count as
        // saved.
        app.click(R.id.button_start)
        assertEquals("Stop", app.text(R.id.button_start))
    }

    @Test
    fun refusedStoragePermissionToastsTheFailure() {
        val app = recorded(1f)
        app.enterPatient("0123", "Taro")

        app.click(R.id.button_save)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        app.answerPermissionRequest(PackageManager.PERMISSION_DENIED)

        assertEquals("The record could not be saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, app.view<View>(R.id.view_progress).visibility)
        // No file was written; listFiles() is null when the folder does not exist, which ?.
        // handles.
        assertNull(recordsDir.listFiles()?.firstOrNull())
    }

    @Test
    fun aRecordThatCannotBeWrittenToastsTheFailure() {
        val app = recorded(1f)
        app.enterPatient("0123", "Taro")
        shadowOf(app.phone.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A file where the records folder should be
        recordsDir.parentFile!!.mkdirs()
        recordsDir.writeText("")

        app.click(R.id.button_save)

        assertTrue(app.phone.idleUntil { ShadowToast.getTextOfLatestToast() == "The record could not be saved." })
        assertEquals(View.GONE, app.view<View>(R.id.view_progress).visibility)
    }

    @Test
    fun saveChecksThePatientFields() {
        val app = recorded(1f)
        shadowOf(app.phone.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        app.enterPatient("", "")
        app.click(R.id.button_save)
        // With both fields empty, one toast names both; once the id is filled, only the name is
        // named.
        assertEquals("Enter Patient ID, Patient name.", ShadowToast.getTextOfLatestToast())
        app.enterPatient("0123", "")
        app.click(R.id.button_save)
        assertEquals("Enter Patient name.", ShadowToast.getTextOfLatestToast())

        "<>:*?\"/\\|_".forEach {
            // Each character, including the underscore that separates id, name and date in file
            // names, raises the alert.
            app.enterPatient("0123", "Ta${it}ro")
            app.click(R.id.button_save)
            val alert = app.dialog(DialogTag.invalidCharacterAlert)
            assertNotNull("$it", alert)
            (alert as AlertDialogFragment).dismiss()
            // Idles after the dismiss so the dialog is gone before the next character looks for a
            // new one.
            app.phone.idle()
        }
        assertNull(recordsDir.listFiles()?.firstOrNull())
    }

    @Test
    fun leavingTheScreenKeepsUnsavedData() {
        val app = recorded(1.5f, 2.5f)
        app.enterPatient("0123", "Taro")

        // Going to the list is what stores the unsaved values and fields.
        app.click(R.id.button_menu)
        app.click(R.id.button_list)

        val cache = File(app.activity.cacheDir, "TemporaryValues.dat")
        @Suppress("UNCHECKED_CAST")
        val cached = ObjectInputStream(cache.inputStream()).use { it.readObject() } as List<PressureValue>
        assertEquals(listOf(1.5f, 2.5f), cached.map { it.pressure })
        val preferences = PreferenceManager.getDefaultSharedPreferences(app.activity)
        assertEquals("0123", preferences.getString(Key.patientID, null))
        assertEquals("Taro", preferences.getString(Key.patientName, null))

        // Back to recording: the fields are refilled, and Start still asks because the values are
        // unsaved.
        app.activity.onBackPressed()
        app.phone.idle()
        assertEquals("0123", app.text(R.id.edit_patient_id))
        assertEquals("Taro", app.text(R.id.edit_patient_name))
        app.click(R.id.button_start)
        assertNotNull(app.dialog(DialogTag.saveAlert))

        // A new start of the app brings back the fields and the values, and Start asks first.
        app.controller.pause().stop().destroy()
        // A new app instance starts from only the cache file and the preferences.
        val again = AppUnderTest().start()
        // Waits for the connection before reading the graph.
        assertTrue(again.phone.idleUntil { again.text(R.id.text_connection_state) == "connected" })
        assertEquals(listOf(1.5f, 2.5f), again.graph.values.map { it.pressure })
        // The screen's first frame renders them.
        again.graph.draw(Canvas())
        // plotArea waits until the graph has rendered the restored values.
        again.plotArea()
        assertEquals("0123", again.text(R.id.edit_patient_id))
        assertEquals("Taro", again.text(R.id.edit_patient_name))
        // Save stays enabled because the restored values are still unsaved.
        assertTrue(again.view<View>(R.id.button_save).isEnabled)
        again.click(R.id.button_start)
        assertNotNull(again.dialog(DialogTag.saveAlert))
    }
}
