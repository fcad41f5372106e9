/*
 * Feeds MineScreen successive MineApp lists and checks that the shown names follow each list. An
 * empty list leaves only the heading 我的应用 and the empty message. The icon lambda returns a solid
 * ColorDrawable, so no package icons are needed.
 */
package com.sydavex.appstore.ui.mine

import android.graphics.drawable.ColorDrawable
import app.store2.MineApp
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
class MineScreenTest {
    @Test
    fun showsInstalledAppsAndFollowsAChangedList() {
        val act = activity
        val screen = act.host(MineScreen(act, prefs(act), { ColorDrawable(-0xff0100) }, {}, {}, {}))
        screen.setApps(listOf(MineApp("com.example.video", "视频播放器", 2), MineApp("com.example.chess", "象棋大师", 1)), true)
        idle()
        assertTrue(screen.shownTexts().containsAll(listOf("视频播放器", "象棋大师")))
        screen.setApps(listOf(MineApp("com.example.chess", "象棋大师", 1)), true)
        idle()
        assertFalse("视频播放器" in screen.shownTexts())
        screen.setApps(emptyList(), true)
        idle()
        // Comparing the whole list proves nothing else is shown.
        assertEquals(listOf("我的应用", "还没有安装第三方应用"), screen.shownTexts())
    }
}
