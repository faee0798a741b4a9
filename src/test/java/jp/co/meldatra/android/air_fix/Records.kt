package jp.co.meldatra.android.air_fix

import android.Manifest
import android.widget.ListView
import android.widget.TextView

import java.io.File

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The folder that the app saves its records into and lists them from. */
internal val recordsDir: File
    get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Air-Fix/records")

/** Writes the record file [name].csv, one `yyyy/MM/dd HH:mm:ss.SSS, pressure` line each. */
internal fun writeRecord(name: String, vararg lines: String): File =
    File(recordsDir.apply { mkdirs() }, "$name.csv").apply { writeText(lines.joinToString("\n")) }

/** Starts the app with the storage permission and opens the records list as a user does. */
internal fun AppUnderTest.openRecordList(): RecordListFragment {
    shadowOf(phone.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    start()
    click(R.id.button_menu)
    click(R.id.button_list)
    return activity.supportFragmentManager.findFragmentById(R.id.container_main) as RecordListFragment
}

/** The texts that the rows of the list [id] show. */
internal fun AppUnderTest.shown(id: Int): List<String> = view<ListView>(id).let { list ->
    (0 until list.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text_item).text.toString() }
}

/** Taps the row [position] of the list [id]. */
internal fun AppUnderTest.tap(id: Int, position: Int) {
    val list = view<ListView>(id)
    list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position,
        list.getItemIdAtPosition(position))
    phone.idle()
}

/** Opens the first patient's first record from the list. */
internal fun AppUnderTest.openFirstRecord(): RecordGraphFragment {
    openRecordList()
    tap(R.id.list_patient, 0)
    tap(R.id.list_record, 0)
    return activity.supportFragmentManager.findFragmentById(R.id.container_main) as RecordGraphFragment
}
