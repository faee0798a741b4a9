/*
 * Checks that the menu button opens and closes the panel and that a tap on its background closes
 * it. While recording, the button leaves the panel closed.
 */
package jp.co.meldatra.android.air_fix

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The menu panel. */
@RunWith(RobolectricTestRunner::class)
class MenuPanelTest {

    @Test
    fun menuButtonOpensAndClosesThePanelExceptWhileRecording() {
        // Connecting first enables the start button, so the later click really starts a recording.
        val app = AppUnderTest().start().connect()
        fun panel() = app.view<View>(R.id.layout_menu_background).visibility

        app.click(R.id.button_menu)
        assertEquals(View.VISIBLE, panel())
        app.click(R.id.button_menu)
        assertEquals(View.GONE, panel())
        app.click(R.id.button_menu)
        app.click(R.id.layout_menu_background)
        assertEquals(View.GONE, panel())

        app.click(R.id.button_start)
        app.click(R.id.button_menu)
        assertEquals(View.GONE, panel())
    }
}
