package jp.co.meldatra.android.air_fix

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The dialog of button_Control, whose − and + step High, Low or both by 0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class ThresholdDialogTest {

    @Before
    fun setUp() = freshBandState()

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> listOf()
    }

    private fun View.at() = IntArray(2).also { getLocationOnScreen(it) }.let { (x, y) -> x to y }

    /**
     * Opens the dialog. Its buttons, by text and place: the tall − on the left and + on the right
     * step both values, the upper − and + beside them step High, the lower ones Low.
     */
    private fun AppUnderTest.openDialog(): Map<String, Button> {
        click(R.id.button_Control)
        dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        fun buttons(text: String) = textViews(dialog).filter { it is Button && it.text == text }.map { it as Button }
        val minus = buttons("ー").sortedWith(compareBy({ it.at().first }, { it.at().second }))
        val plus = buttons("＋").sortedWith(compareBy({ -it.at().first }, { it.at().second }))
        return listOf("both", "High", "Low").let { names -> names.map { "$it−" }.zip(minus) + names.map { "$it+" }.zip(plus) }.toMap()
    }

    private lateinit var dialog: View

    /** High/Low in the dialog (its numbers, top to bottom), then beside the graph. */
    private fun AppUnderTest.values() = textViews(dialog).filter { it !is Button && it.text.matches(Regex("[0-9.]+")) }
        .sortedBy { it.at().second }.joinToString("/") { it.text } + " ${text(R.id.View_High)}/${text(R.id.View_Low)}"

    @Test
    fun minusAndPlusStepHighLowOrBoth() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_Line)
        val buttons = app.openDialog()
        assertEquals("4.0/2.0 4.0/2.0", app.values())
        listOf("High+" to "4.1/2.0", "Low−" to "4.1/1.9", "both+" to "4.2/2.0",
            "both−" to "4.1/1.9", "High−" to "4.0/1.9", "Low+" to "4.0/2.0").forEach { (button, values) ->
            buttons.getValue(button).performClick()
            app.phone.idle()
            assertEquals(button, "$values $values", app.values())
        }
    }

    @Test
    fun highStaysAboveLowOnTheBarsAndInTheDialog() {
        val app = AppUnderTest().start().connect()
        app.click(R.id.button_Line)
        app.click(R.id.button_start)
        app.sensor.sendPressure(3f)
        val plot = app.plotArea()

        // Both bars unlocked: the finger on Low's thumb moves Low, which stops 0.1 below High.
        app.click(R.id.View_title_Low)
        app.dragOnGraph(plot.right - 5, app.yOf(2f), plot.right - 5, app.yOf(8f))
        assertEquals("4.0/3.9", "${app.text(R.id.View_High)}/${app.text(R.id.View_Low)}")
        // Low alone down to 1.0, then High alone, which stops 0.1 above Low.
        app.click(R.id.View_Low)
        app.dragOnGraph(plot.right - 5, app.yOf(3.9f), plot.right - 5, app.yOf(1f))
        app.click(R.id.View_High)
        app.dragOnGraph(plot.left + 5, app.yOf(4f), plot.left + 5, app.yOf(0.5f))
        assertEquals("1.1/1.0", "${app.text(R.id.View_High)}/${app.text(R.id.View_Low)}")

        val buttons = app.openDialog()
        for (button in listOf("High−", "Low+")) {
            buttons.getValue(button).performClick()
            app.phone.idle()
            assertEquals(button, "1.1/1.0 1.1/1.0", app.values())
        }
    }
}
