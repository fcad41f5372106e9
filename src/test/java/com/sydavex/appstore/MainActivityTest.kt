/*
 * Drives the whole app through TvDevice, which launches the Activity, presses named D-pad keys,
 * reads the screen with texts(), dialog() and toasts(), and waits with waitFor. market() marks the
 * agreement accepted and waits for the home tab. By default it uses quietServer, a MANUAL-upgrade
 * server that is started once and stopped by a shutdown hook. Tests that need other server
 * behaviour start their own server and stop it in finally. device holds the running TvDevice so
 * tearDown can close it, and tearDown also clears forceOffline. Intents from
 * TvDevice.startedActivities show installs, launches and uninstalls.
 */
package com.sydavex.appstore

import android.content.Intent
import android.view.MotionEvent
import android.widget.ImageView
import app.cache.AppStorePrefs
import com.sydavex.appstore.app.StoreApplication
import com.sydavex.appstore.platform.network.NetworkStatus
import com.sydavex.appstore.ui.mine.MineAppCardView
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.AppComponent
import testing.StubServer
import testing.TvDevice
import testing.clearFileProviderRoots
import testing.enableInternet

/** Every job of the store, driven through the launcher Activity with the D-pad as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var device: TvDevice? = null

    @Before
    fun setUp() = clearFileProviderRoots()

    @After
    fun tearDown() {
        NetworkStatus.forceOffline = false
        device?.close()
    }

    /** A returning user (agreement accepted) on a server that offers no prompted upgrade. */
    private fun market(server: StubServer = quietServer): TvDevice {
        // Accepting the agreement before launch skips the agreement screen.
        AppStorePrefs(app).setAgreementAccepted(true)
        // The "热门推荐" tab label is what marks the home screen as loaded.
        return TvDevice.start(server).also { device = it; it.waitFor { "热门推荐" in it.texts() } }
    }

    /**
     * Returns the activities started so far that used the given intent action.
     */
    private fun started(action: String) = TvDevice.startedActivities().filter { it.action == action }

    @Test
    fun firstStartShowsTheAgreementItsDocumentsAndThenTheMarketAndTheUpgradePrompt() {
        val tv = TvDevice.start().also { device = it }
        assertTrue(tv.texts().containsAll(listOf("同意", "不同意", "《用户协议》")))
        // UP then CENTER opens the user agreement document, whose text starts with its title line.
        tv.press("UP", "CENTER")
        assertTrue(tv.texts().any { it.startsWith("用户协议\n") })
        // BACK closes the document. DOWN then CENTER accepts the agreement, as the next check
        // shows.
        tv.press("BACK", "DOWN", "CENTER")
        assertTrue(AppStorePrefs(app).isAgreementAccepted())
        tv.waitFor { tv.texts().containsAll(listOf("热门推荐", "排行榜", "常用工具", "游戏", "视频播放器")) }
        // The server offers a newer build: its prompt, once closed, downloads it to the installer.
        tv.waitFor { "发现新版本 1.0.2" in tv.texts() }
        // CENTER on the prompt starts the upgrade download, which ends in the installer receiving
        // build 102.
        tv.press("CENTER")
        tv.waitFor { started(Intent.ACTION_VIEW).any { it.data.toString().endsWith("market_upgrade_v102.apk") } }
    }

    @Test
    fun eachTabLayoutShowsItsApps() {
        val tv = market()
        assertTrue(tv.texts().containsAll(listOf("影音娱乐", "视频播放器", "家常菜谱")))
        // Each DOWN, CENTER moves to the next tab. The absence checks confirm that the previous
        // tab's content has been replaced.
        tv.press("DOWN", "CENTER")
        tv.waitFor { tv.texts().containsAll(listOf("象棋大师", "天气预报")) && tv.texts().any { it.startsWith("更多") } }
        tv.press("DOWN", "CENTER")
        tv.waitFor { "清理加速" in tv.texts() && "象棋大师" !in tv.texts() }
        tv.press("DOWN", "CENTER")
        tv.waitFor { tv.texts().containsAll(listOf("象棋大师", "贪吃蛇", "极速赛车", "拼图乐园")) && "天气预报" !in tv.texts() }
    }

    @Test
    fun aCardOpensItsDetailWhoseButtonDownloadsToTheInstaller() {
        val tv = market()
        // RIGHT moves into the first card and CENTER opens its detail, which lists related apps.
        tv.press("RIGHT", "CENTER")
        tv.waitFor { tv.texts().containsAll(listOf("视频播放器", "相关推荐", "音乐电台", "儿童动画")) }
        // Waits until at least two screenshot views 480 pixels wide have loaded their images.
        tv.waitFor { TvDevice.views(tv.activity.window.decorView).count { it is ImageView && it.width == 480 && it.drawable != null } >= 2 }
        // CENTER on the detail's button downloads the app and hands it to the package installer.
        tv.press("CENTER")
        tv.waitFor { started(Intent.ACTION_VIEW).any { it.type == "application/vnd.android.package-archive" && it.data.toString().contains("com.example.tv.video") } }
        tv.press("BACK")
        tv.waitFor { "影音娱乐" in tv.texts() }
    }

    @Test
    fun searchByKeyboardFindsApps() {
        val tv = market()
        // Three UPs reach the search entry, and CENTER opens the search page with its trending
        // list.
        tv.press("UP", "UP", "UP", "CENTER")
        tv.waitFor { "大家都在搜" in tv.texts() }
        // X is the last key of the fourth row, Q the fifth of the third.
        listOf("DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "CENTER", "UP", "LEFT", "CENTER")
            .forEach { tv.press(it, 300) }
        // Accepts the typed query in either letter case.
        tv.waitFor { "XQ" in tv.texts() || "xq" in tv.texts() }
        tv.waitFor { "象棋大师" in tv.texts() }
    }

    @Test
    fun mineListsTheInstalledAppsAndLaunchesPinsAndUninstallsOne() {
        val tv = market()
        // UP, UP, CENTER opens Mine, which must list every installed app.
        tv.press("UP", "UP", "CENTER")
        tv.waitFor { tv.texts().containsAll(TvDevice.INSTALLED.values) }
        // Returns the first label of each visible MineAppCardView, in on-screen order.
        val names = { TvDevice.views(tv.activity.window.decorView).filterIsInstance<MineAppCardView>().filter { it.isShown }.map { card -> TvDevice.views(card).filterIsInstance<android.widget.TextView>().first().text.toString() } }
        val first = names().first()
        // CENTER on the first card launches that app's package.
        tv.press("CENTER")
        val launched = TvDevice.INSTALLED.entries.first { it.value == first }.key
        assertTrue(TvDevice.startedActivities().any { it.component?.packageName == launched })

        val second = names()[1]
        // RIGHT moves to the second card and MENU opens its menu. CENTER then pins it.
        tv.press("RIGHT", "MENU")
        tv.waitFor { "置顶" in tv.texts() }
        tv.press("CENTER")
        tv.waitFor { names().first() == second }
        // Pinning moves the app to the front of both the screen and the stored order.
        assertEquals(TvDevice.INSTALLED.entries.first { it.value == second }.key, AppStorePrefs(app).getMineAppsOrder().first())

        // The menu of an app after the first offers both actions; DOWN, left to the system, moves to uninstall.
        tv.press("RIGHT", "MENU")
        tv.waitFor { tv.texts().containsAll(listOf("置顶", "卸载应用")) }
        // The uninstall action sends ACTION_DELETE for the package of the focused card.
        tv.press("DOWN", "CENTER")
        val uninstall = started(Intent.ACTION_DELETE).single()
        val pkg = TvDevice.INSTALLED.entries.first { it.value == first }.key
        assertEquals("package:$pkg", uninstall.data.toString())
        // The system removes the package and says so; Mine follows.
        shadowOf(app.packageManager).deletePackage(pkg)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:$pkg")))
        // After the removal broadcast, Mine drops the app and shows one card fewer.
        tv.waitFor { first !in names() && names().size == TvDevice.INSTALLED.size - 1 }
    }

    @Test
    fun aSwipeInFromTheLeftEdgeGoesBack() {
        val tv = market()
        tv.press("UP", "UP", "CENTER")
        val mineShown = { TvDevice.views(tv.activity.window.decorView).any { it is MineAppCardView && it.isShown } }
        tv.waitFor(condition = mineShown)
        // It starts on the sidebar's margin, where no view takes the touch.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 260f, MotionEvent.ACTION_UP to 260f)
            .forEach { (action, x) -> tv.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 600f, 0)) }
        tv.waitFor { !mineShown() }
    }

    @Test
    fun aboutShowsTheContactCard() {
        val tv = market()
        // UP, CENTER opens the about dialog with the contact card.
        tv.press("UP", "CENTER")
        tv.waitFor { tv.dialog() != null && "联系我们" in tv.texts() }
        assertTrue(tv.texts().any { it.startsWith("官方公众号\n使用问题与建议反馈") })
        // The contact title shown is also the one saved in prefs.
        assertEquals("联系我们", AppStorePrefs(app).getContactConfig().title)
        tv.press("BACK")
        tv.waitFor { tv.dialog() == null && "影音娱乐" in tv.texts() }
    }

    @Test
    fun aSilentUpgradeDownloadsInTheBackgroundAndInstallsOnExit() {
        val server = StubServer.start("--upgrade-type", "SILENT")
        try {
            val tv = market(server)
            // Waits until the silent download has a valid APK ready, checked through the app's
            // component.
            tv.waitFor { (app as StoreApplication).component.upgradeManager.hasValidPendingApk() }
            assertTrue(tv.dialog() == null && started(Intent.ACTION_VIEW).isEmpty())
            tv.activity.finish()
            // Closes the device here and clears device, so tearDown does not close it a second
            // time.
            tv.close()
            device = null
            // Finishing the Activity starts exactly one installer, for build 102.
            assertTrue(started(Intent.ACTION_VIEW).single().data.toString().endsWith("market_upgrade_v102.apk"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPromptedUpgradeThatFailsItsCheckIsTold() {
        // The server is started with an --upgrade-md5 value that the downloaded APK will fail to
        // match.
        val server = StubServer.start("--upgrade-md5", "00000000000000000000000000000000")
        try {
            val tv = market(server)
            tv.waitFor { "发现新版本 1.0.2" in tv.texts() }
            tv.press("CENTER")
            // The failed check shows the generic failure toast and starts no installer.
            tv.waitFor { "操作没有完成，请稍后重试" in tv.toasts() }
            assertTrue(started(Intent.ACTION_VIEW).isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aDeadServerShowsTheErrorAndRetryLoadsOnceItIsBack() {
        // Binds a free port and releases it at once, so nothing listens there until the server is
        // started on it.
        val port = ServerSocket(0).use { it.localPort }
        StubServer.pointClientAt("http://127.0.0.1:$port/")
        AppStorePrefs(app).setAgreementAccepted(true)
        enableInternet(app)
        // Launches without market(), because the home tab cannot load while the server is down.
        val tv = TvDevice.launch().also { device = it }
        tv.waitFor { "重新加载" in tv.texts() }
        // Starts the server on the port the client already points at.
        val server = StubServer.start("--port", "$port", "--upgrade-type", "MANUAL")
        try {
            // CENTER on the retry button reloads, and the error view goes away.
            tv.press("CENTER")
            tv.waitFor { tv.texts().containsAll(listOf("热门推荐", "视频播放器")) && "重新加载" !in tv.texts() }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aSecondStartWorksFromTheDiskCache() {
        market().press("DOWN", "CENTER")
        device!!.waitFor { "象棋大师" in device!!.texts() }
        device!!.close()
        // A new process with the server gone: the app's classes start again from disk.
        StubServer.pointClientAt("http://127.0.0.1:9/")
        // Replaces StoreApplication's lazy component with a new AppComponent through reflection,
        // so the next launch starts with empty memory the way a new process would.
        StoreApplication::class.java.getDeclaredField("component\$delegate").apply { isAccessible = true }
            .set(app, lazyOf(AppComponent(app)))
        val tv = TvDevice.launch().also { device = it }
        tv.waitFor { tv.texts().containsAll(listOf("热门推荐", "排行榜", "视频播放器")) }
        // The GAME tab's list comes back from the disk cache, because the server is unreachable.
        tv.press("DOWN", "CENTER")
        tv.waitFor { "象棋大师" in tv.texts() }
        // Again with no network at all: the first tab's page still shows.
        tv.close()
        // Even with no network at all, the first tab's page still shows from disk.
        NetworkStatus.forceOffline = true
        device = TvDevice.launch()
        device!!.waitFor { "视频播放器" in device!!.texts() }
    }

    companion object {
        /**
         * Started lazily, once per JVM. The shutdown hook stops it, since no test stops it.
         */
        private val quietServer by lazy {
            StubServer.start("--upgrade-type", "MANUAL").also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) }
        }
    }
}
