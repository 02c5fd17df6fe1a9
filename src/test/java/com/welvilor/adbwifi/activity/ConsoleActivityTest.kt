/*
 * Robolectric checks of the console with no device attached: its title and up arrow, that it stays
 * unconnected, the toast for a blank command, and the clear and exit commands.
 */
package com.welvilor.adbwifi.activity

import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.welvilor.adbwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConsoleActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private val activity = Robolectric.buildActivity(ConsoleActivity::class.java).setup().get()

    @Test
    fun opensWithTitleUpArrowAndProgress() {
        assertEquals("ADB&USB调试", activity.requireViewById<TextView>(R.id.title_text).text.toString())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertFalse(activity.isConnected())
    }

    @Test
    fun upClosesTheConsole() {
        val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyCommandShowsToast() {
        // Whitespace alone counts as an empty command.
        activity.send(" ")
        assertEquals("请输入命令", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }

    @Test
    fun clearKeepsTheLastLine() {
        // Clear keeps only the text after the last newline, which here is "# ".
        activity.requireViewById<TextView>(R.id.output_text).text = "# ls\nfile\n# "
        activity.send("clear")
        assertEquals("# ", activity.output())
    }

    @Test
    fun exitClosesTheConsole() {
        activity.send("exit")
        assertTrue(activity.isFinishing)
    }
}
