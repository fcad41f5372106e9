/*
 * Checks that showError shows the message, a 重新加载 retry button and exactly one visible image with
 * a drawable, and that focusRetry = true leaves the retry button focused.
 */
package com.sydavex.appstore.ui.common

import android.widget.ImageView
import com.sydavex.appstore.ui.*
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class StateOverlayTest {
    @Test
    fun errorShowsItsPictureMessageAndRetry() {
        val act = activity
        val overlay = act.host(StateOverlay(act))
        overlay.showError("网络不可用", showErrorIcon = true, focusRetry = true)
        idle()
        assertTrue(overlay.shownTexts().containsAll(listOf("网络不可用", "重新加载")))
        // single fails if zero or several ImageViews are shown.
        assertNotNull(overlay.all(ImageView::class.java).single { it.isShown }.drawable)
        assertTrue(overlay.isErrorFocused())
    }
}
