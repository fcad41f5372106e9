/*
 * Drives DetailScreen through bindState with detail-screen states and checks it shows the app, its
 * related apps, the version and download count, and a progress badge taken from the downloads map.
 * Also checks that coming back from a related app restores focus to the card it was opened from;
 * the last constructor lambda records each app opened.
 */
package com.sydavex.appstore.ui.detail

import android.view.KeyEvent
import app.store2.DownloadProgress
import app.store2.StoreApp
import app.store2.StoreState
import com.sydavex.appstore.domain.StoreScreen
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
class DetailScreenTest {
    private val act = activity
    private val related = listOf(storeApp("chess", "象棋大师"), storeApp("music", "音乐播放器"))
    private val video = storeApp("video", "视频播放器").copy(relatedApps = related, relatedReady = true)
    private val opened = ArrayList<StoreApp>()
    private val screen = act.host(DetailScreen(act, prefs(act), {}, {}, { opened += it }))

    /**
     * Forces the screen to DETAIL and the selected app, so callers pass only the extra fields such
     * as downloads or detailStack.
     */
    private fun show(app: StoreApp, state: StoreState = StoreState()) {
        screen.bindState(state.copy(screen = StoreScreen.DETAIL, selectedApp = app))
        idle()
    }

    private fun focusedText() = (screen.findFocus() as FocusOutlineFrame).shownTexts()

    @Test
    fun showsTheAppAndUpdatesItInPlace() {
        show(video)
        assertTrue(screen.shownTexts().containsAll(listOf("视频播放器", "象棋大师", "音乐播放器")))
        // Version and formatted download count share one text.
        assertTrue(screen.shownTexts().any { "V 1.0" in it && video.formatDownloadCount() in it })
        show(video, StoreState(downloads = mapOf(video.packageName to DownloadProgress(video.packageName, 42, false))))
        assertTrue("42%" in screen.shownTexts())
    }

    @Test
    fun backFromARelatedAppReturnsToTheCardItWasOpenedFrom() {
        show(video)
        // rec_1 names the second related card, 音乐播放器, as the assertion below confirms.
        screen.requestFocusKey("rec_1")
        screen.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(listOf("音乐播放器"), opened.map { it.name })
        // A detailStack holding video stands for having come from the video page.
        show(related[1], StoreState(detailStack = listOf(video)))
        assertTrue("音乐播放器" in screen.shownTexts())
        show(video)
        // Rebinding video puts focus back on the related card that was opened.
        assertEquals("音乐播放器", focusedText().first())
    }
}
