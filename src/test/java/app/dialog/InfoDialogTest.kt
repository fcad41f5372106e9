/*
 * Checks InfoDialog on the TV configuration. Over a live activity, showSafely shows the title, the
 * body and the close label across the full window width. Over a finishing activity, showSafely
 * leaves the dialog unshown.
 */
package app.dialog

import android.view.WindowManager
import com.sydavex.appstore.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class InfoDialogTest {
    @Test
    fun showsTitleTextAndCloseFullScreen() {
        val dialog = InfoDialog(activity, "关于", "应用商店 1.0", null)
        dialog.showSafely()
        idle()
        val root = dialog.window!!.decorView
        assertTrue(root.shownTexts().containsAll(listOf("关于", "应用商店 1.0", "关闭")))
        // MATCH_PARENT width shows that the dialog window fills the screen horizontally.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
    }

    @Test
    fun isNotShownOverAFinishingActivity() {
        // The activity is marked as finishing before the dialog is created, so showSafely must
        // refuse to show it.
        val host = activity.apply { finish() }
        val dialog = InfoDialog(host, "关于", "应用商店 1.0", null)
        dialog.showSafely()
        assertFalse(dialog.isShowing)
    }
}
