/*
 * Lists patients and their recording files found in one folder, and opens a graph screen for a
 * chosen recording. On resume the fragment checks storage read permission, then loadRecords scans
 * recordsPath, groups CSV files by patient identifier and hands the result to PatientAdapter.
 * Clicking a patient fills the record list through RecordAdapter; clicking a record pushes
 * RecordGraphFragment; a long-press menu deletes a record's file. The folder path, selected
 * patient position and permission-asked flag live in the fragment's arguments Bundle, so
 * recordsPath must be set before the fragment resumes.
 */
package jp.co.meldatra.android.air_fix

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import java.io.File
import java.util.Date

/**
 * Request code matched in onRequestPermissionsResult to recognise the storage permission reply.
 */
private const val PermissionRequest_Storage = 2000

class RecordListFragment : Fragment() {
    /**
     * Both lists are looked up on every access through requireView, so they throw if used before
     * onViewCreated or after the view is destroyed.
     */
    private val list_patient: ListView get() = requireView().findViewById(R.id.list_patient)
    private val list_record: ListView get() = requireView().findViewById(R.id.list_record)

    init {
        // Preserve the instance state
        arguments = Bundle()
    }

    /**
     * Folder scanned by loadRecords; it is passed straight to File(), so it has to be set before
     * the first onResume.
     */
    var recordsPath: String?
        get() = arguments?.getString("RecordsPath")
        set(value) {
            arguments?.putString("RecordsPath", value)
        }

    /**
     * Defaults to 0 when nothing was stored, so the first patient row counts as selected until one
     * is clicked.
     */
    private var selectedPatientPosition: Int
        get() = arguments?.getInt("SelectedPatientPosition") ?: 0
        set(value) {
            arguments?.putInt("SelectedPatientPosition", value)
        }

    /**
     * Null when the list has no adapter or the row is not a PatientItem.
     */
    private val selectedPatientItem: PatientItem?
        get() = list_patient.getItemAtPosition(selectedPatientPosition) as? PatientItem

    /**
     * Makes sure the system permission dialog is asked for at most once; later resumes without
     * permission only show the failure toast.
     */
    private var isStoragePermissionRequested: Boolean
        get() = arguments?.getBoolean("IsStoragePermissionRequested", false) ?: false
        set(value) {
            arguments?.putBoolean("IsStoragePermissionRequested", value)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_record_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list_patient.choiceMode = ListView.CHOICE_MODE_SINGLE
        // A click stores the position and builds a new RecordAdapter over that patient's records;
        // with no patient item, orEmpty gives an empty record list.
        list_patient.onItemClickListener =
            AdapterView.OnItemClickListener { _, itemView, position, _ ->
                itemView.isSelected = true
                selectedPatientPosition = position

                val patientItem = selectedPatientItem

                // Populate list of records for the selected patient
                list_record.adapter =
                    RecordAdapter(context, patientItem?.records.orEmpty())
            }

        // The patient comes from the stored selected position, not from the clicked row; the graph
        // fragment is added over container_main and put on the back stack so Back returns here.
        list_record.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val patientItem = list_patient.getItemAtPosition(selectedPatientPosition)
                        as? PatientItem
                val recordItem = list_record.getItemAtPosition(position) as? RecordItem

                RecordGraphFragment().also {
                    it.patientId = patientItem?.identifier
                    it.patientName = patientItem?.name
                    it.recordDate = recordItem?.date
                    it.recordFilePath = recordItem?.filePath

                    fragmentManager?.beginTransaction()?.apply {
                        add(R.id.container_main, it, it.javaClass.name)
                        addToBackStack(null)
                        commit()
                    }
                }
            }

        // Registering the record list enables the long-press menu built in onCreateContextMenu.
        list_record.also(this::registerForContextMenu)

        // Restore the selected status of list_patient view
        list_patient.setSelection(selectedPatientPosition)
    }

    override fun onResume() {
        super.onResume()

        // Nothing to do while detached from an activity.
        val activity = activity ?: return

        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        val permissionState = PermissionChecker.checkSelfPermission(activity, permission)
        val permitted = (permissionState == PermissionChecker.PERMISSION_GRANTED)

        // Granted reloads the patient list from disk on every resume; not yet asked requests it
        // and the answer arrives in onRequestPermissionsResult; asked before and still denied only
        // shows a toast.
        when {
            permitted -> list_patient.adapter = PatientAdapter(context, loadRecords())

            !isStoragePermissionRequested -> {
                isStoragePermissionRequested = true

                requestPermissions(arrayOf(permission), PermissionRequest_Storage)
            }

            else -> Toast.makeText(activity, R.string.alert_file_read_failure,
                Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // The grant is found by the permission's index in the returned array; if it is missing,
        // indexOf gives -1, and if the dialog was dismissed grantResults may be empty, and either
        // way getOrNull yields null and the toast is shown.
        if (requestCode == PermissionRequest_Storage
            && grantResults.getOrNull(permissions.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)) == PermissionChecker.PERMISSION_GRANTED) {
            list_patient.adapter = PatientAdapter(context, loadRecords())
        } else {
            Toast.makeText(activity, R.string.alert_file_read_failure,
                Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, view, menuInfo)

        // Only the record list gets a context menu; the patient list was never registered.
        if ((view == list_record) && (activity != null)) {
            activity?.menuInflater?.inflate(R.menu.record_list_context, menu)
        }
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val info = item?.menuInfo as? AdapterView.AdapterContextMenuInfo

        when (item?.itemId) {
            // Deletes from the currently selected patient, using the long-pressed row position
            // from the menu info.
            R.id.item_delete_record
            -> info?.also { removeRecordAt(selectedPatientPosition, it.position) }
        }

        // Returning false lets normal menu processing continue after the delete.
        return false
    }

    /**
     * listFiles returns null when the path is not a readable directory, which leaves the result
     * empty. The extension is lowercased first, so .CSV is accepted too.
     */
    private fun loadRecords(): List<PatientItem> {
        // folder contents: identifier_namePatient_date.csv
        val files = File(recordsPath).listFiles()
        val items = mutableListOf<PatientItem>()

        files?.forEach { file ->
            if (file.extension.toLowerCase() == "csv") {
                // For example "A12_Smith_X.csv" splits into A12, Smith and X; names with any other
                // number of underscore parts are skipped.
                val nameComponents = file.nameWithoutExtension.split("_")

                if (nameComponents.size == 3) {
                    val identifier = nameComponents[0]
                    val namePatient = nameComponents[1]
                    val date = parseFileNameDate(nameComponents[2])
                    // Files are grouped by identifier; the name from the first file seen for that
                    // identifier is the one kept.
                    var patientItem = items.firstOrNull { it.identifier == identifier }

                    if (null == patientItem) {
                        patientItem = PatientItem(
                            identifier, namePatient, mutableListOf()
                        )

                        items.add(patientItem)
                    }

                    // records exposes the same MutableList given to the constructor, so the cast
                    // gets back a list that can be appended to.
                    @Suppress("UNCHECKED_CAST")
                    val records = patientItem.records as? MutableList<RecordItem>
                    records?.add(
                        RecordItem(date, file.path)
                    )
                }
            }
        }

        // Sort patient records in descending order (latest record first)
        items.forEach { patient ->
            @Suppress("UNCHECKED_CAST")
            (patient.records as? MutableList<RecordItem>)?.sortByDescending { it.date }
        }

        // Patients end up sorted by name, and each patient's records newest first.
        if (items.size > 1) {
            items.sortBy { it.name }
        }

        return items
    }

    /**
     * Deletes the file and the entry, then rebuilds the record adapter because RecordAdapter holds
     * its own copy; a patient left with no records is dropped from the patient list, while
     * selectedPatientPosition stays unchanged.
     */
    private fun removeRecordAt(patientPosition: Int, recordPosition: Int) {
        val patientItem = list_patient.getItemAtPosition(patientPosition) as? PatientItem

        if (null != patientItem) {
            patientItem.removeRecordAt(recordPosition)

            list_record.adapter = RecordAdapter(activity, patientItem.records)

            if (patientItem.records.isEmpty()) {
                (list_patient.adapter as? PatientAdapter)?.removePatientAt(patientPosition)
            }
        }
    }

    private class PatientAdapter(
        context: Context?,
        patients: List<PatientItem>
    ) : BaseAdapter() {
        /**
         * Copied so removePatientAt changes only this adapter's list.
         */
        private val patients = patients.toMutableList()

        private val inflater = LayoutInflater.from(context)

        override fun getCount(): Int = patients.size

        override fun getItem(position: Int): Any = patients[position]

        override fun getItemId(position: Int): Long = patients[position].hashCode().toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A new row creates a ViewHolder, which stores itself in the view's tag; a recycled
            // convertView gets its holder back from that tag.
            val (view, holder) = if (null == convertView) {
                inflater.inflate(R.layout.view_record_item, parent, false).let {
                    it to ViewHolder(it)
                }
            } else {
                convertView to (convertView.tag as? ViewHolder)
            }
            val patient = patients[position]

            // Row text is identifier then name, e.g. "A12 Smith".
            holder?.apply { textView?.text = "${patient.identifier} ${patient.name}" }

            return view
        }

        fun removePatientAt(position: Int) {
            patients.removeAt(position)
            notifyDataSetChanged()
        }
    }

    private class RecordAdapter(
        context: Context?,
        records: List<RecordItem>
    ) : BaseAdapter() {
        /**
         * Snapshot copy: later removals from the patient's list show only once a new adapter is
         * set.
         */
        private val items = records.toList()

        private val inflater = LayoutInflater.from(context)

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        /**
         * The row id is the record time in milliseconds.
         */
        override fun getItemId(position: Int): Long = items[position].date.time

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val (view, holder) = if (null == convertView) {
                inflater.inflate(R.layout.view_record_item, parent, false).let {
                    it to ViewHolder(it)
                }
            } else {
                convertView to (convertView.tag as? ViewHolder)
            }
            val item = items[position]

            holder?.apply {
                // Pattern gives year/month/day and a 24-hour time with seconds.
                val date = DateFormat.format(
                    "yyyy/MM/dd HH:mm:ss", item.date
                )

                textView?.text = date
            }

            return view
        }
    }

    /**
     * Finds the row's text view once; with a null view, textView is null and nothing is tagged.
     */
    private class ViewHolder(view: View?) {
        val textView: TextView? = view?.findViewById(R.id.text_item)

        init {
            view?.tag = this
        }
    }

    /**
     * One patient; the mutable record list stays private and is exposed read-only through records.
     */
    data class PatientItem(
        val identifier: String,
        val name: String,
        private val _records: MutableList<RecordItem>
    ) {
        val records: List<RecordItem>
            get() = _records

        /**
         * An out-of-range position throws before any file is touched; the entry is removed
         * whatever File.delete returns.
         */
        fun removeRecordAt(position: Int) {
            val record = _records[position]

            File(record.filePath).delete()
            _records.removeAt(position)
        }
    }

    /**
     * One CSV recording: the date parsed from its file name and its full path.
     */
    data class RecordItem(
        val date: Date,
        val filePath: String
    )
}
