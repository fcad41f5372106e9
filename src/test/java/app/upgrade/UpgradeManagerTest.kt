/*
 * Tests the store's self-upgrade against the local server run by StubServer. A prompted upgrade is
 * checked, downloaded, verified by MD5 and handed to the installer, and a wrong MD5 is refused; a
 * silent upgrade is downloaded first and installed only on exit. Each test builds an
 * UpgradeManager and waits for its callbacks with idleUntil. The install shows up as the next
 * activity Robolectric recorded as started. setUp must run first, so requests reach the local
 * server and the network reports internet.
 */
package app.upgrade

import android.app.Application
import android.content.Intent
import app.download.ApkInstaller
import app.download.StoreApiClient
import app.store2.AppUpgradeInfo
import device.identity.DeviceIdentityManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StubServer
import testing.clearFileProviderRoots
import testing.enableInternet
import testing.idleUntil

/** The store's self-upgrade against the stand-in server, which offers build 102 to the client's 101. */
@RunWith(RobolectricTestRunner::class)
class UpgradeManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The shared server starts once per run, but use() re-points the client addresses before
        // each test, undoing the silent test's own server.
        StubServer.shared.use()
        clearFileProviderRoots()
        enableInternet(context)
    }

    private fun manager() = UpgradeManager(context, StoreApiClient(context, DeviceIdentityManager(context)), ApkInstaller(context))

    /**
     * Turns the callback request into a blocking call; getOrThrow makes a failed request fail the
     * test with its cause.
     */
    private fun UpgradeManager.check(): AppUpgradeInfo {
        var result: Result<AppUpgradeInfo>? = null
        requestUpgradeInfo { result = it }
        idleUntil { result != null }
        return result!!.getOrThrow()
    }

    private fun installIntent(): Intent {
        // Waits until something is launched, then consumes that intent, so a later
        // nextStartedActivity check sees only newer launches.
        idleUntil { shadowOf(context).peekNextStartedActivity() != null }
        return shadowOf(context).nextStartedActivity.also {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
        }
    }

    @Test
    fun promptedUpgradeDownloadsVerifiesAndInstallsAndRejectsWrongMd5() {
        val upgrades = manager()
        val info = upgrades.check()
        assertTrue(info.hasUpgrade && info.isPromptUpgrade && !info.isSilentUpgrade)
        assertEquals(102L, info.versionCode)

        val progress = mutableListOf<Int>()
        var launched = false
        var error: Throwable? = null
        upgrades.startUpgradeDownload(info, { p, _, _ -> progress += p }, { launched = true }, { error = it })
        assertTrue(installIntent().data.toString().endsWith("market_upgrade_v102.apk"))
        assertTrue(launched && progress.last() == 100)
        assertNull(error)
        idleUntil { !upgrades.isDownloading() }

        // The same upgrade with a different MD5 must report a mismatch and launch nothing.
        upgrades.startUpgradeDownload(info.copy(apkMd5 = "0".repeat(32)), { _, _, _ -> }, {}, { error = it })
        idleUntil { error != null }
        assertTrue(error!!.message!!.contains("MD5 mismatch"))
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun silentUpgradeDownloadsThenInstallsOnExit() {
        // Stopped in finally, since this server belongs to this test alone.
        val server = StubServer.start("--upgrade-type", "SILENT").use()
        try {
            val upgrades = manager()
            val info = upgrades.check()
            assertTrue(info.isSilentUpgrade && info.isAutoUpgradeAllowed && !info.isPromptUpgrade)
            var apk: File? = null
            upgrades.startSilentDownload(info) { apk = it }
            idleUntil { apk != null }
            assertTrue(upgrades.hasValidPendingApk())
            // A silent download only keeps the APK pending; installOnExit is what launches the
            // installer.
            assertNull(shadowOf(context).nextStartedActivity)
            assertTrue(upgrades.installOnExit())
            installIntent()
        } finally {
            server.stop()
        }
    }
}
