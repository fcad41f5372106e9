/*
 * Hosts the market views on a TV screen: OpsPanel bound to one-row pages, RankingPanel bound to
 * ranking columns, and a SidebarButton with a TabItemView. Checks the texts they show, that
 * rebinding the same page updates download badges while a new style rebuilds the row, that LEFT
 * past the first card calls the host callback once, and that icon views get drawables.
 */
package com.sydavex.appstore.ui.market

import android.view.KeyEvent
import app.store2.DownloadProgress
import app.store2.OpsPage
import app.store2.OpsRow
import app.store2.RankingColumn
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreState
import app.store2.StoreTab
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.ui.*
import com.sydavex.appstore.ui.common.LucideIconView
import icons.LucideIcons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class MarketScreensTest {
    private val act = activity
    private val video = storeApp("video", "视频播放器")
    private val chess = storeApp("chess", "象棋大师")

    /**
     * Builds a single-row page titled 热门 whose style string ("icon" or "landscape") is the only
     * part that varies besides the apps.
     */
    private fun page(style: String, vararg apps: StoreApp) = OpsPage(listOf(OpsRow("r", "热门", style, "", false, "", apps.toList(), true)))

    @Test
    fun opsPanelShowsAPageRefreshesItsBadgesAndRebuildsForAnother() {
        val panel = act.host(OpsPanel(act, prefs(act), { _, _ -> }, {}))
        panel.bindPage(page("icon", video, chess), StoreState())
        idle()
        assertTrue(panel.shownTexts().containsAll(listOf("热门", "视频播放器", "象棋大师")))
        // Same page with a 42 percent download: the card must gain a badge.
        panel.bindPage(page("icon", video, chess), StoreState(downloads = mapOf(video.packageName to DownloadProgress(video.packageName, 42, false))))
        idle()
        assertTrue("42%" in panel.shownTexts())
        // Another style and app list: the old card and its badge must be gone.
        panel.bindPage(page("landscape", chess), StoreState())
        idle()
        assertFalse("视频播放器" in panel.shownTexts())
        assertFalse("42%" in panel.shownTexts())
    }

    @Test
    fun opsPanelMovesAlongARowAndHandsLeftToTheHost() {
        var overstepped = 0
        val panel = act.host(OpsPanel(act, prefs(act), { _, _ -> }, { overstepped++ }))
        panel.bindPage(page("icon", video, chess), StoreState())
        idle()
        // reset = true starts focus on the first card, video, so one RIGHT reaches chess.
        panel.requestInitialFocus(reset = true)
        // Idles after each key so focus changes posted by the panel are applied.
        fun press(code: Int) = panel.dispatchKey(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle() }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("象棋大师", panel.findFocus().shownTexts().single())
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // The first LEFT returns to video; the second, from the first card, goes to the host
        // callback.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(1, overstepped)
    }

    @Test
    fun rankingPanelShowsRankedColumns() {
        val panel = act.host(RankingPanel(act, prefs(act), {}, {}))
        panel.bind(RankingPage(listOf(RankingColumn("m", "影视榜", listOf(video, chess)), RankingColumn("x", "新品榜", listOf(chess)))), StoreState())
        idle()
        // Ranks show as "1" and "2", and each column gets a footer built from its title: 影视榜 gives
        // 更多影视应用 and 新品榜 gives 更多新品应用.
        assertTrue(panel.shownTexts().containsAll(listOf("影视榜", "1", "视频播放器", "2", "象棋大师", "更多影视应用", "更多新品应用")))
        assertTrue(panel.all(LucideIconView::class.java).all { it.drawable != null })
    }

    @Test
    fun sidebarButtonAndTabShowTheirContent() {
        val button = SidebarButton(act).apply { setContent(LucideIcons.mine, "我的") }
        val tab = TabItemView(act).apply { bind(StoreTab("1", "GAME", "游戏", 0, AppCardLayout.COMPACT, false), 0, true) }
        // Both views are hosted 270x96 side by side in a LinearLayout.
        act.host(android.widget.LinearLayout(act).apply { addView(button, 270, 96); addView(tab, 270, 96) })
        assertEquals(listOf("我的"), button.shownTexts())
        assertNotNull(button.all(LucideIconView::class.java).single().drawable)
        assertEquals("游戏", tab.shownTexts().single())
    }
}
