/*
 * Hosts SearchScreen with callbacks that record each query change and count submits, and clicks
 * its on-screen keyboard keys by label. It also binds StoreStates to check recommendations against
 * results. The main looper's clock is advanced by hand to reach the delayed submit.
 */
package com.sydavex.appstore.ui.search

import android.os.Looper
import app.store2.DownloadProgress
import app.store2.StoreState
import com.sydavex.appstore.ui.*
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class SearchScreenTest {
    private val act = activity
    private val queries = ArrayList<String>()
    private var submits = 0
    private val screen = act.host(SearchScreen(act, prefs(act), { queries += it }, { submits++ }, {}, {}))
    private val video = storeApp("video", "视频播放器")
    private val chess = storeApp("chess", "象棋大师")

    /**
     * Clicks the first focusable frame whose only shown text is the label.
     */
    private fun key(label: String) {
        screen.all(FocusOutlineFrame::class.java).first { it.isFocusable && it.shownTexts() == listOf(label) }.performClick()
    }

    @Test
    fun keyboardEditsTheQueryAndSubmitsAfterAPause() {
        key("A"); key("B"); key("删除")
        // Each edit reports the whole query, not the key pressed.
        assertEquals(listOf("A", "AB", "A"), queries)
        assertTrue("A" in screen.shownTexts())
        assertEquals(0, submits)
        // After a 300 ms pause the edits lead to one submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1, submits)
        // Clearing reports "" and submits at once, without a pause.
        key("清空")
        assertEquals("", queries.last())
        assertEquals(2, submits)
        // Delete and clear on an empty query report nothing, so four queries remain.
        key("删除"); key("清空") // nothing to delete or clear
        assertEquals(4, queries.size)
        // Only 20 of 22 presses change the query, so it stops at 20 characters: 4 earlier queries
        // plus 20 gives 24.
        repeat(22) { key("7") }
        assertEquals("7".repeat(20), queries.last())
        assertEquals(24, queries.size)
    }

    @Test
    fun showsRecommendationsThenResultsOnTheSameCards() {
        screen.bindState(StoreState(recommendApps = listOf(video, chess)))
        idle()
        assertTrue(screen.shownTexts().containsAll(listOf("大家都在搜", "视频播放器", "象棋大师")))
        val downloading = StoreState(searchQuery = "xq", searchResults = listOf(chess),
            downloads = mapOf(chess.packageName to DownloadProgress(chess.packageName, 5, false)))
        // Bound first without downloads, then with them, to show the badge 下载中 appearing on the
        // same result card.
        screen.bindState(downloading.copy(downloads = emptyMap()))
        idle()
        assertTrue(screen.shownTexts().containsAll(listOf("你可能在找", "象棋大师")))
        assertFalse("视频播放器" in screen.shownTexts())
        screen.bindState(downloading)
        idle()
        assertTrue("下载中" in screen.shownTexts())
    }
}
