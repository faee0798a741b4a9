/*
 * Drives the records list under Robolectric through AppUnderTest: each test writes record files
 * with writeRecord, opens the list as a user would, then taps, long presses and presses back on
 * the real ListViews and fragment manager. The rows are checked with shown, which asks each list's
 * adapter for its row views. tap and the other helpers idle the phone after acting, so the next
 * assertion sees the updated fragments. File names give the patient id, the name and the time, and
 * the list shows these as "id name" and yyyy/MM/dd HH:mm:ss.
 */
package jp.co.meldatra.android.air_fix

import android.Manifest
import android.app.AlertDialog
import android.view.MenuItem
import android.widget.ListView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordListTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppUnderTest.
     */
    private val app = AppUnderTest()

    /**
     * A getter, so each read finds whatever fragment container_main holds after the latest
     * navigation.
     */
    private val top get() = app.activity.supportFragmentManager.findFragmentById(R.id.container_main)

    @Test
    fun aPatientTapListsItsRecordsAndARecordTapOpensItsGraphOverTheListUntilBack() {
        writeRecord("7_Sato_2020-01-02 10:00:00", "2020/01/02 10:00:00.000, 1.5")
        writeRecord("7_Sato_2020-01-03 09:00:00", "2020/01/03 09:00:00.000, 2.5")
        app.openRecordList()
        assertEquals(listOf("7 Sato"), app.shown(R.id.list_patient))

        app.tap(R.id.list_patient, 0)
        // Newest first: the 01-03 record comes before the 01-02 one.
        assertEquals(listOf("2020/01/03 09:00:00", "2020/01/02 10:00:00"), app.shown(R.id.list_record))
        app.tap(R.id.list_record, 0)
        assertTrue(top is RecordGraphFragment)
        // The title gives the patient and the record's time to the minute.
        assertEquals("7 Sato (2020/01/03 09:00)", app.text(R.id.text_title))
        // The graph holds one value per CSV line, and the 01-03 file has the single line with 2.5.
        assertEquals(listOf(2.5f), app.view<PressureGraphView>(R.id.graph_record).values.map { it.pressure })

        // Back pops the graph, and both lists come back as they were: the patient and its two
        // records.
        app.activity.onBackPressed()
        app.phone.idle()
        assertTrue(top is RecordListFragment)
        assertEquals(listOf("7 Sato"), app.shown(R.id.list_patient))
        assertEquals(2, app.shown(R.id.list_record).size)
    }

    @Test
    fun withoutThePermissionTheListAsksOnceThenAlerts() {
        // Unlike openRecordList, this grants no storage permission, so opening the list has to ask
        // for it.
        app.start()
        app.click(R.id.button_menu)
        app.click(R.id.button_list)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())

        // The permission dialog pauses the app; it comes back without the permission.
        app.controller.pause().resume()
        app.phone.idle()
        // Resuming without the permission shows the read failure toast instead of a list.
        assertEquals(app.activity.getString(R.string.alert_file_read_failure), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun patientsAreGroupedByIdSortedByNameWithTheirRecordsNewestFirstAndOddNamesSkipped() {
        // Names must be id_name_date: "3_Ito" has no date and "4_Ka_to_…" has an extra underscore,
        // so neither gets listed.
        writeRecord("1_Zen_2020-01-01 08:00:00")
        writeRecord("2_Abe_2020-01-01 09:00:00")
        writeRecord("1_Zen_2020-01-03 08:00:00")
        writeRecord("2_Abe_2020-01-02 09:00:00")
        writeRecord("1_Zen_2020-01-02 08:00:00")
        writeRecord("3_Ito")
        writeRecord("4_Ka_to_2020-01-01 08:00:00")
        app.openRecordList()

        // Sorted by name, not id: Abe (id 2) comes before Zen (id 1), and Zen's three files make
        // one row.
        assertEquals(listOf("2 Abe", "1 Zen"), app.shown(R.id.list_patient))
        app.tap(R.id.list_patient, 0)
        assertEquals(listOf("2020/01/02 09:00:00", "2020/01/01 09:00:00"), app.shown(R.id.list_record))
        // Tapping another patient replaces the record list with that patient's records.
        app.tap(R.id.list_patient, 1)
        assertEquals(listOf("2020/01/03 08:00:00", "2020/01/02 08:00:00", "2020/01/01 08:00:00"),
            app.shown(R.id.list_record))
    }

    @Test
    fun deletingARecordRemovesItsFileAndThePatientWithItsLastRecord() {
        writeRecord("1_Abe_2020-01-01 08:00:00")
        // The file is kept to check that it is deleted; as records are newest first, it is row 0.
        val newest = writeRecord("1_Abe_2020-01-02 08:00:00")
        writeRecord("2_Ito_2020-01-01 08:00:00")
        app.openRecordList()
        app.tap(R.id.list_patient, 0)

        // A long press on the first record opens record_list_context; the user picks its item.
        fun deleteFirstRecord() {
            // getChildAt(0) needs the row to be laid out, which the earlier tap and idle have
            // done.
            app.view<ListView>(R.id.list_record).getChildAt(0).performLongClick()
            app.phone.idle()
            val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // The context menu has exactly one item, the delete.
            assertEquals(listOf(R.id.item_delete_record), (0 until menu.count).map { (menu.getItemAtPosition(it) as MenuItem).itemId })
            menu.performItemClick(null, 0, 0)
            app.phone.idle()
        }
        deleteFirstRecord()
        assertFalse(newest.exists())
        assertEquals(listOf("2020/01/01 08:00:00"), app.shown(R.id.list_record))
        assertEquals(listOf("1 Abe", "2 Ito"), app.shown(R.id.list_patient))

        // This removes Abe's last record, so the record list empties and Abe drops out of the
        // patients.
        deleteFirstRecord()
        assertEquals(emptyList<String>(), app.shown(R.id.list_record))
        assertEquals(listOf("2 Ito"), app.shown(R.id.list_patient))
        // Only Ito's file is left in the folder; list() is non-null because the folder exists.
        assertEquals(listOf("2_Ito_2020-01-01 08:00:00.csv"), recordsDir.list()!!.toList())
    }
}
