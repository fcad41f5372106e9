/*
 * Hosts the agreement overlay on a TV-sized screen and checks its title, both document links and
 * the agree and disagree buttons. It checks that 同意 holds the first focus, and that clicking the
 * privacy link opens a viewer with a close button and the document's text.
 */
package com.sydavex.appstore.ui.agreement

import com.sydavex.appstore.ui.*
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class AgreementOverlayTest {
    @Test
    fun showsTheAgreementAndOpensADocument() {
        val act = activity
        var agreed = 0
        val overlay = act.host(AgreementOverlay(act, prefs(act), { agreed++ }, {}))
        assertTrue(overlay.shownTexts().containsAll(listOf("用户协议与隐私政策", "《用户协议》", "《隐私政策》", "同意", "不同意")))
        // The focused view must be a FocusOutlineFrame whose only shown text is the agree label.
        assertEquals(listOf("同意"), (overlay.findFocus() as FocusOutlineFrame).shownTexts())
        overlay.all(FocusOutlineFrame::class.java).first { it.shownTexts() == listOf("《隐私政策》") }.performClick()
        idle()
        assertTrue(overlay.shownTexts().containsAll(listOf("查看《隐私政策》", "关闭")))
        // The document body is shown as its title, a newline, then the text.
        assertTrue(overlay.shownTexts().any { it.startsWith("隐私政策\n") })
    }
}
