/*
 * Creates and holds the app's real classes, once per process; the Activity reaches them through
 * StoreApplication.component.
 */
package store

import android.app.Application
import app.cache.AppStorePrefs
import app.cache.StoreRepository
import app.download.ApkDownloader
import app.download.ApkInstaller
import app.download.StoreApiClient
import app.upgrade.UpgradeManager
import device.identity.DeviceIdentityManager
import java.io.File

/**
 * One instance holds the shared services; its properties initialise top to bottom, so each one can
 * use those declared above it.
 */
class AppComponent(application: Application) {
    val prefs = AppStorePrefs(application)
    val identityManager = DeviceIdentityManager(application)
    /**
     * The API client is handed the identity manager, which is built on the line above.
     */
    val apiClient = StoreApiClient(application, identityManager)
    /**
     * The repository keeps its disk cache in a "store" folder inside the app's cache directory.
     */
    val repository = StoreRepository(apiClient, File(application.cacheDir, "store"))
    val installer = ApkInstaller(application)
    /**
     * The downloader and the upgrade manager share one API client and one installer instance.
     */
    val downloader = ApkDownloader(application, apiClient, installer)
    val upgradeManager = UpgradeManager(application, apiClient, installer)
}
