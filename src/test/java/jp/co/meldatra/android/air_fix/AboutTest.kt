/*
 * Follows the about route through the menu. The menu button shows the panel, and the about button
 * puts InformationFragment into container_main. Back then brings RecordingFragment back, and it is
 * still searching for the sensor.
 */
package jp.co.meldatra.android.air_fix

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun aboutInTheMenuShowsTheInformationScreenAndBackReturnsToRecording() {
        val app = AppUnderTest().start()
        val top = { app.activity.supportFragmentManager.findFragmentById(R.id.container_main) }

        app.click(R.id.button_menu)
        assertEquals(View.VISIBLE, app.view<View>(R.id.layout_menu_background).visibility)
        app.click(R.id.button_about)
        val information = top()
        assertTrue(information is InformationFragment)
        // This text matches only while app_name is "Air-Fix" and the debug VERSION_NAME is 1.0.
        assertEquals("Air-Fix 1.0", (information!!.requireView() as TextView).text.toString())

        app.activity.onBackPressed()
        app.phone.idle()
        assertTrue(top() is RecordingFragment)
        assertEquals("searching", app.text(R.id.text_connection_state))
    }
}
