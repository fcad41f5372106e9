/*
 * Checks that InstalledAppObserver reports installed version codes through its callback once
 * observing starts and again after a package-added broadcast, and that its third-party list keeps
 * only one of the three first packages. Packages are put into Robolectric's shadow package
 * manager, and idleUntil runs the paused main looper until each asynchronous callback has landed.
 */
package com.sydavex.appstore.data

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import app.store2.MineApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class InstalledAppObserverTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Registers a package with the given version and flags; only when launchable is it given a
     * Main activity answering ACTION_MAIN with the leanback launcher category.
     */
    private fun install(pkg: String, version: Long, flags: Int = 0, launchable: Boolean = true) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        })
        if (!launchable) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
    }

    @Test
    fun reportsInstalledVersionsOnStartAndAfterPackageBroadcastAndListsLaunchableThirdPartyApps() {
        install("com.example.tv.video", 231)
        // The settings package is launchable but flagged as a system app; the service package
        // below has no launcher activity.
        install("com.example.tv.settings", 1, flags = ApplicationInfo.FLAG_SYSTEM)
        install("com.example.tv.service", 5, launchable = false)
        var versions: Map<String, Long> = emptyMap()
        val observer = InstalledAppObserver(context) { versions = it }
        observer.startObserving()
        idleUntil { versions.isNotEmpty() }
        assertEquals(231L, versions["com.example.tv.video"])
        // The version map also holds the non-launchable service, so version reporting is not
        // limited to launchable packages.
        assertEquals(5L, versions["com.example.tv.service"])

        var apps: List<MineApp>? = null
        observer.requestThirdPartyApps { apps = it }
        idleUntil { apps != null }
        // Only video remains: settings carries FLAG_SYSTEM and service has no launcher activity.
        assertEquals(listOf("com.example.tv.video"), apps!!.map { it.packageName })

        install("com.example.tv.radio", 180)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tv.radio")))
        // Advances the looper clock 400 ms so work the broadcast posts with a delay can come due;
        // idleUntil only runs what is already due, and its real sleeps do not move that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        idleUntil { versions["com.example.tv.radio"] == 180L }
        observer.stopObserving()
    }
}
