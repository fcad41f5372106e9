/*
 * Wires a StoreController the same way the app does: StoreRepository, ApkDownloader and
 * AppStorePrefs over one StoreApiClient, against StubServer. The tests drive it only through
 * onEvent with AppAction values. setUp records every state pushed to the listener in seen, starts
 * the controller and waits for tabs, so each test begins with the catalogue loaded.
 * InstalledAppObserver reports package changes back as InstalledAppsChanged and also provides
 * launchApp. Robolectric shadows capture started activities, toasts and installed packages, and
 * the tests check those.
 */
package app.store

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cache.AppStorePrefs
import app.cache.StoreRepository
import app.download.ApkDownloader
import app.download.ApkInstaller
import app.download.ApkStorage
import app.download.StoreApiClient
import app.store2.AppAction
import app.store2.StoreApp
import app.store2.StoreState
import com.sydavex.appstore.data.InstalledAppObserver
import com.sydavex.appstore.domain.StoreAppState
import device.identity.DeviceIdentityManager
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.StubServer
import testing.clearFileProviderRoots
import testing.enableInternet
import testing.idleUntil

/** Tab, download, install and launch jobs, driven through StoreController as the program drives it. */
@RunWith(RobolectricTestRunner::class)
class StoreControllerDownloadTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val cacheDir: File = Files.createTempDirectory("store-cache").toFile()
    private val seen = mutableListOf<StoreState>()
    private lateinit var observer: InstalledAppObserver
    private lateinit var controller: StoreController

    @Before
    fun setUp() {
        StubServer.shared.use()
        clearFileProviderRoots()
        enableInternet(context)
        val api = StoreApiClient(context, DeviceIdentityManager(context))
        val downloader = ApkDownloader(context, api, ApkInstaller(context))
        // The lambda reads controller only when called; controller is assigned on the next
        // statement, and observing starts only when a test calls startObserving.
        observer = InstalledAppObserver(context) { controller.onEvent(AppAction.InstalledAppsChanged(it)) }
        controller = StoreController(
            context, StoreRepository(api, cacheDir), downloader, AppStorePrefs(context),
            agreed = true, launchApp = observer::launchApp,
        )
        // The listener is set before start(), so the loading states are recorded in seen as well.
        controller.setStateListener { seen += it }
        controller.start()
        idleUntil { controller.state.tabs.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Shuts the controller down before the cache directory is deleted.
        controller.shutdown()
        observer.stopObserving()
        cacheDir.deleteRecursively()
    }

    /**
     * Waits until the controller has selected the requested app, then returns the selected app.
     */
    private fun openDetail(id: String): StoreApp {
        controller.onEvent(AppAction.OpenAppDetailById(id))
        idleUntil { controller.state.selectedApp?.id == id }
        return controller.state.selectedApp!!
    }

    /**
     * First waits for an activity to be started. nextStartedActivity then removes it from the
     * shadow's queue, so each call uses up one start.
     */
    private fun nextActivity(): Intent {
        idleUntil { shadowOf(context).peekNextStartedActivity() != null }
        return shadowOf(context).nextStartedActivity
    }

    private fun stateOf(app: StoreApp) = controller.state.getAppState(app)

    @Test
    fun downloadShowsProgressVerifiesAndOpensInstallerThenReadyApkInstallsWithoutNewDownloadUnlessTampered() {
        val video = openDetail("video")
        assertEquals(StoreAppState.NOT_INSTALLED, stateOf(video))
        controller.onEvent(AppAction.DownloadClicked(video))
        val install = nextActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider, not a file path.
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.sydavex.appstore.fileProvider", install.data!!.authority)
        val shown = seen.map { it.getAppState(video) }
        // Both the download and the install phases must have reached the listener during the first
        // click.
        assertTrue(shown.contains(StoreAppState.DOWNLOADING) && shown.contains(StoreAppState.INSTALLING))

        // Once the installer has been opened, the app rests in PENDING_INSTALL.
        idleUntil { stateOf(video) == StoreAppState.PENDING_INSTALL }
        val apk = ApkStorage.getDownloadDir(context).listFiles()!!.single { it.name.endsWith(".apk") }
        // Stamps a known modification time, so the test can tell whether the APK file is
        // rewritten.
        apk.setLastModified(1_000_000L)
        seen.clear()
        // Clicking again with a ready APK opens the same URI. The timestamp stays the same and no
        // DOWNLOADING state appears, so nothing was downloaded.
        controller.onEvent(AppAction.DownloadClicked(video))
        assertEquals(install.data, nextActivity().data)
        assertEquals(1_000_000L, apk.lastModified())
        assertTrue(seen.none { it.getAppState(video) == StoreAppState.DOWNLOADING })

        idleUntil { controller.state.downloads.isEmpty() }
        // Adding one byte makes the stored APK fail its check. The next click downloads again, and
        // the new file's length equals the catalogue's sizeBytes.
        apk.appendBytes(byteArrayOf(0))
        controller.onEvent(AppAction.DownloadClicked(video))
        nextActivity()
        assertTrue(seen.any { it.getAppState(video) == StoreAppState.DOWNLOADING })
        assertEquals(video.sizeBytes, apk.length())
    }

    @Test
    fun rankingAndPosterTabsStopLoadingOnceTheirPagesArrive() {
        // For tab indexes 1 and 2, loadingApps is set as soon as the tab is selected and cleared
        // once its ranking or operations page arrives.
        for (index in listOf(1, 2)) {
            controller.onEvent(AppAction.TabSelected(index))
            assertTrue(controller.state.loadingApps)
            idleUntil { controller.state.selectedTabRanking != null || controller.state.selectedTabOps != null }
            assertFalse(controller.state.loadingApps)
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun appNeedingNewerSdkIsRefusedWithItsMessage() {
        val chess = openDetail("chess")
        controller.onEvent(AppAction.DownloadClicked(chess))
        // Waits for both the toast and an empty downloads map, so the refusal has fully finished
        // before the checks.
        idleUntil { ShadowToast.shownToastCount() > 0 && controller.state.downloads.isEmpty() }
        // Reads the toast's text through its deprecated view, walking it with texts().
        val text = ShadowToast.getLatestToast().view!!.texts().joinToString()
        assertTrue(text, text.contains("象棋大师") && text.contains("Android 16+ (API 36)"))
        // A refused app starts no installer and stays NOT_INSTALLED.
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(StoreAppState.NOT_INSTALLED, stateOf(chess))
    }

    @Test
    fun installedAppLaunchesAndNewerCatalogueVersionShowsUpdate() {
        // Video build 231 is counted as current (INSTALLED below). Radio build 100 is older than
        // the catalogue's build (UPDATE below).
        install("com.example.tv.video", 231)
        install("com.example.tv.radio", 100)
        observer.startObserving()
        // Waits until the observer has reported both installed packages to the controller.
        idleUntil { controller.state.installedVersions.size >= 2 }
        val video = openDetail("video")
        assertEquals(StoreAppState.INSTALLED, stateOf(video))
        // launchOnCard makes the click launch the installed app through its launcher activity.
        controller.onEvent(AppAction.AppClicked(video, launchOnCard = true))
        assertEquals(ComponentName("com.example.tv.video", "com.example.tv.video.Main"), nextActivity().component)
        assertEquals(StoreAppState.UPDATE, stateOf(openDetail("radio")))
    }

    /**
     * Registers a package with a MAIN/LAUNCHER activity named after it, so both the observer and
     * launchApp can find it.
     */
    private fun install(pkg: String, version: Long) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Collects text from this view and, depth first, from every TextView below it.
     */
    private fun View.texts(): List<CharSequence> = when (this) {
        is TextView -> listOf(text)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
