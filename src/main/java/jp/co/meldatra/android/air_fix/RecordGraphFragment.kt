/*
 * Shows one recorded pressure file as a graph beside patient details, and lets the user resize the
 * time window, adjust the pressure range and share the file. Callers set the patient and record
 * properties, which are stored in the fragment's arguments Bundle. onViewCreated reads that
 * Bundle, parses the file into PressureValue samples and configures PressureGraphView. It then
 * wires the seek bars and the share button so they change the graph's timeRange, timeRangeStart
 * and pressure range and request redraws. The fix-point spinner decides which edge of the window
 * stays put when the time range changes.
 */
package jp.co.meldatra.android.air_fix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.ArrayRes
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import java.io.File
import java.util.Date

import kotlin.math.max
import kotlin.math.min

class RecordGraphFragment : Fragment() {
    init {
        // The Bundle is created here so the property setters below have somewhere to write before
        // the fragment is attached; with null arguments their safe calls would drop every value.
        arguments = Bundle()
    }

    var patientId
        get() = arguments?.getString("PatientID")
        set(value) { arguments?.putString("PatientID", value) }

    var patientName
        get() = arguments?.getString("PatientName")
        set(value) { arguments?.putString("PatientName", value) }

    /**
     * When no date is stored, getLong yields 0, so this returns the epoch date rather than null.
     */
    var recordDate
        get() = arguments?.let { Date(it.getLong("Date")) }
        set(value) {
            if (value != null)
                arguments?.putLong("Date", value.time)
            else
                arguments?.remove("Date")
        }

    var recordFilePath
        get() = arguments?.getString("RecordFilePath")
        set(value) { arguments?.putString("RecordFilePath", value) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_graph, container, false)
    }

    private class SpinnerItemAdapter : ArrayAdapter<String> {
        constructor(context: Context, texts: Array<String>)
            : super(context, R.layout.item_spinner, texts)
        {
            setDropDownViewResource(R.layout.item_spinner_dropdown)
        }

        constructor(context: Context, @ArrayRes textsResourceId: Int)
            : this(context, context.resources.getStringArray(textsResourceId))

        /**
         * The item's text is set explicitly on the TextView returned by the base class.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            if (view is TextView)
                view.text = getItem(position)
            return view
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dateString = recordDate?.let { DateFormat.format(
            "yyyy/MM/dd kk:mm", it) } ?: ""

        val textTitle = requireView().findViewById<TextView>(R.id.text_title)
        textTitle.text = "$patientId $patientName ($dateString)"

        val textDate = requireView().findViewById<TextView>(R.id.text_date)
        textDate.text = dateString

        val textPatientId = requireView().findViewById<TextView>(R.id.text_patient_id)
        textPatientId.text = patientId

        val textPatientName = requireView().findViewById<TextView>(R.id.text_patient_name)
        textPatientName.text = patientName

        val values = mutableListOf<PressureValue>()
        // recordFilePath must be set before the view is created; File rejects a null path.
        val file = File(recordFilePath)
        // Each line is expected to hold a date and a value separated by commas. Lines with fewer
        // than two columns are skipped, and extra columns are ignored. A second column that is not
        // a number makes toFloat throw.
        file.forEachLine {
            val columns = it.split(",")
            if (columns.size < 2)
                return@forEachLine
            val date = parseRecordDate(columns[0])
            val value = columns[1].toFloat()
            values.add(PressureValue(date.time, value))
        }
        // With no samples the method returns here, leaving the graph, share button, seek bars and
        // spinner unconfigured.
        if (values.size == 0)
            return

        val graph = requireView().findViewById<PressureGraphView>(R.id.graph_record)
        graph.timeRangeStart = values.first().time
        // The initial window starts at the first sample and has the minimum allowed length.
        graph.timeRange = TimeRangeSecMinimum * 1000L
        graph.values = values
        graph.setPressureRangeForCurrentTimeRange(
            PressureRangeBottomMin, PressureRangeTopMax, PressureRangeMinimum)

        var shareButton = requireView().findViewById<ImageButton>(R.id.button_share)
        shareButton.setOnClickListener {
            activity?.let { context ->
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/csv"
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority can serve the file.
                val contentUri = FileProvider.getUriForFile(context,
                    context.packageName + ".record_provider", file)
                intent.putExtra(Intent.EXTRA_STREAM, contentUri)
                startActivity(Intent.createChooser(intent, null))
            }
        }

        val textPressureRange = requireView().findViewById<TextView>(R.id.text_pressure_range)
        textPressureRange.text = getString(R.string.pressure_range,
            graph.pressureRangeBottom, graph.pressureRangeTop)
        val seekBarTimeRange = requireView().findViewById<SeekBar>(R.id.seek_bar_time_range)
        // The span is rounded up to whole seconds, less the minimum range. For example, with
        // samples from 0 to 65,200 ms and a minimum of 10 s, (999 + 65200) / 1000 = 66, so max is
        // 56. Progress 56 then gives a 66 s window that covers the whole record.
        seekBarTimeRange.max = ((999 + (values.last().time - values.first().time)) / 1000).toInt() - TimeRangeSecMinimum
        seekBarTimeRange.progress = 0
        val textTimeRange = requireView().findViewById<TextView>(R.id.text_time_range)
        textTimeRange.text = getString(R.string.graph_time_range, (999 + graph.timeRange) / 1000)
        // A single listener instance serves both pressure seek bars and keeps the graph and the
        // range text in step.
        GraphRangeSeekBarChangeListener(
            requireView().findViewById(R.id.graph_record),
            requireView().findViewById(R.id.seek_bar_pressure_top),
            requireView().findViewById(R.id.seek_bar_pressure_bottom),
            requireView().findViewById(R.id.text_pressure_range)).also {
            requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_top)
                .setOnSeekBarChangeListener(it)
            requireView().findViewById<SeekBar>(R.id.seek_bar_pressure_bottom)
                .setOnSeekBarChangeListener(it)
        }
        requireView().findViewById<SeekBar>(R.id.seek_bar_time_range).setOnProgressChangeListener {
                _, progress, _ ->
            val timeRange = (progress + TimeRangeSecMinimum) * 1000L
            // Positive when the window grows, negative when it shrinks.
            val timeRangeOffset = timeRange -
                requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRange
            requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRange = timeRange
            requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRangeStart = when (
                    requireView().findViewById<Spinner>(R.id.spinner_fix_point).selectedItemPosition)
            {
                // Keeps the window's end fixed by moving the start back by the growth, but never
                // before the first sample. For example, start 30,000 ms with the range going from
                // 10,000 to 20,000 ms gives a new start of 20,000 ms, so the end stays at 40,000
                // ms. If the first sample is at 25,000 ms, the start is clamped to 25,000 ms.
                0 -> max(requireView().findViewById<PressureGraphView>(R.id.graph_record).values.first().time,
                    requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRangeStart - timeRangeOffset)

                // Keeps the start unless the window would run past the last sample, in which case
                // it ends exactly there. For example, last 60,000, range 20,000 and start 50,000
                // give min(40,000, 50,000) = 40,000.
                1 -> min(requireView().findViewById<PressureGraphView>(R.id.graph_record).values.last().time - timeRange,
                    requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRangeStart)

                else ->
                    requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRangeStart
            }
            // Redraw only after both timeRange and timeRangeStart are updated.
            requireView().findViewById<PressureGraphView>(R.id.graph_record).requestUpdate()

            requireView().findViewById<TextView>(R.id.text_time_range).text = getString(
                R.string.graph_time_range,
                (999 + requireView().findViewById<PressureGraphView>(R.id.graph_record).timeRange) / 1000)
        }
        activity?.let { context ->
            val spinnerFixPoint = requireView().findViewById<Spinner>(R.id.spinner_fix_point)
            // If no activity is available, the spinner gets no adapter, and its selected position
            // falls to the else branch above.
            spinnerFixPoint.adapter = SpinnerItemAdapter(context, R.array.fix_point_entries)
        }
    }
}
