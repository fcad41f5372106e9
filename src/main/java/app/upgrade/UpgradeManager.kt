/*
 * Fetches an upgrade APK over HTTP into the download directory, checks it by MD5 or by length, and
 * promotes it from a temp file to its final name by rename. The silent path keeps the file for
 * installOnExit, while startUpgradeDownload reports progress and hands the file to the installer
 * at once. All downloads and upgrade checks run on one single-thread executor, so they run one at
 * a time in the order they are queued. Results are posted to the main thread. The volatile
 * upgrade/cachedApk pair is written by the silent path, read by hasValidPendingApk and cleared by
 * installOnExit.
 */
package app.upgrade

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.download.ApkInstaller
import app.download.ApkStorage
import app.download.StoreApiClient
import app.log.AppLogger
import app.store2.AppUpgradeInfo
import com.sydavex.appstore.platform.network.NetworkStatus
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request

class UpgradeManager(
    context: Context,
    private val apiClient: StoreApiClient,
    private val installer: ApkInstaller
) {

    companion object {
        private const val TAG = "UpgradeManager"
        private const val BUFFER_SIZE = 64 * 1024
        private const val CONNECT_TIMEOUT_SECONDS = 15L
        private const val READ_TIMEOUT_SECONDS = 60L
        private const val WRITE_TIMEOUT_SECONDS = 30L
    }

    /**
     * Keeps the application context, so this long-lived object never holds an Activity.
     */
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Because there is only one worker thread, a queued silent download delays an interactive
     * download or an upgrade check until it ends.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards startUpgradeDownload only: it is set on the caller's thread and cleared by the
     * install callback or the error path. Silent downloads never set it, so isDownloading ignores
     * them.
     */
    private val inProgress = AtomicBoolean(false)
    /**
     * Held true for the length of one silent download and reset in its finally block.
     */
    private val silentDownloading = AtomicBoolean(false)

    /**
     * The upgrade last passed to startSilentDownload. hasValidPendingApk checks cachedApk against
     * this info.
     */
    @Volatile private var upgrade: AppUpgradeInfo? = null
    @Volatile private var cachedApk: File? = null

    // 升级下载专用的 OkHttpClient，基于 apiClient 的客户端并单独设置超时。
    private val httpClientLazy = lazy {
        // Starts from the API client's configuration and overrides only the timeouts. The 60 s
        // read timeout limits each wait for data, not the whole transfer. The client is built
        // lazily, on the first download.
        apiClient.okHttpClient().newBuilder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .build()
    }

    /**
     * A file passes if it is non-empty and then meets the first rule that applies. If apkMd5 is
     * set, the trimmed MD5 must match, ignoring case. Otherwise, if apkSize > 0, the length must
     * match exactly. Otherwise any non-empty file passes. For example, with a blank MD5 and
     * apkSize 0, a 1-byte file is accepted.
     */
    private fun isCachedApkValid(file: File, info: AppUpgradeInfo): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        // When an MD5 is given, the size is not checked at all.
        if (!info.apkMd5.isBlank()) {
            return computeMd5(file).equals(info.apkMd5.trim(), ignoreCase = true)
        }
        if (info.apkSize > 0L) {
            return file.length() == info.apkSize
        }
        return true
    }

    /** 静默下载 APK，不触发安装。 */
    fun startSilentDownload(upgrade: AppUpgradeInfo, onDownloaded: ((File) -> Unit)? = null) {
        // Stored before the task is queued, while cachedApk is set only after a successful
        // download.
        this.upgrade = upgrade
        executor.execute { silentDownload(upgrade, onDownloaded) }
    }

    private fun silentDownload(upgrade: AppUpgradeInfo, onDownloaded: ((File) -> Unit)?) {
        val dir = ApkStorage.getDownloadDir(context)
        // The name depends only on versionCode (42 gives market_upgrade_v42.apk), so the silent
        // and interactive paths reuse each other's finished file.
        val target = File(dir, "market_upgrade_v${upgrade.versionCode}.apk")

        // On a cache hit there is no network use, but the callback is still posted.
        if (isCachedApkValid(target, upgrade)) {
            ApkStorage.makeReadable(target)
            if (AppLogger.isLoggable(Log.VERBOSE)) {
                Log.i(TAG, "Auto upgrade APK already cached and valid: ${target.name}")
            }
            cachedApk = target
            mainHandler.post { onDownloaded?.invoke(target) }
            return
        }

        // Checked after the cache test, so a cache hit never touches the flag.
        if (!silentDownloading.compareAndSet(false, true)) {
            if (AppLogger.isLoggable(Log.VERBOSE)) {
                Log.i(TAG, "Silent download already in progress")
            }
            return
        }

        // Data goes to .tmp, so the .apk name checked by isCachedApkValid never points at a
        // partial file.
        val tmpFile = File(dir, "market_upgrade_v${upgrade.versionCode}.tmp")
        try {
            // A leftover temp file from a failed run is removed here before writing starts again.
            if (tmpFile.exists()) tmpFile.delete()

            val request = Request.Builder()
                .url(upgrade.apkUrl)
                .header("User-Agent", "XileAppStore-Upgrade (Android TV)")
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP error ${response.code}")
                }
                val body = response.body ?: throw IllegalStateException("Empty response body")
                // Returns -1 when the server sends no length. The completeness check below is then
                // skipped.
                val expectedSize = body.contentLength()
                BufferedInputStream(body.byteStream(), BUFFER_SIZE).use { input ->
                    BufferedOutputStream(FileOutputStream(tmpFile), BUFFER_SIZE).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var downloaded = 0L
                        var read: Int
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                            downloaded += read
                        }
                        // A short body is caught here. The temp file remains until the next
                        // attempt deletes it.
                        if (expectedSize > 0L && downloaded != expectedSize) {
                            throw IllegalStateException(
                                "Incomplete silent download: expected=$expectedSize actual=$downloaded"
                            )
                        }
                    }
                }

                // Only an MD5 mismatch deletes the temp file immediately.
                if (!upgrade.apkMd5.isBlank()) {
                    val actualMd5 = computeMd5(tmpFile)
                    if (!actualMd5.equals(upgrade.apkMd5.trim(), ignoreCase = true)) {
                        tmpFile.delete()
                        throw IllegalStateException(
                            "MD5 mismatch for auto upgrade: expected=${upgrade.apkMd5} actual=$actualMd5"
                        )
                    }
                }

                // The existing target is deleted first, because renameTo may not replace an
                // existing file.
                if (target.exists()) target.delete()
                if (!tmpFile.renameTo(target)) {
                    throw IllegalStateException("Failed to commit auto upgrade APK file")
                }
                ApkStorage.makeReadable(target)
                cachedApk = target

                if (AppLogger.isLoggable(Log.VERBOSE)) {
                    Log.i(TAG, "Auto upgrade APK downloaded successfully: ${target.name}")
                }
                // Posted only after cachedApk is set, so the callback sees the file as pending.
                mainHandler.post { onDownloaded?.invoke(target) }
            }
        } catch (t: Throwable) {
            // Failures are only logged, and onDownloaded is never called, so callers get no
            // failure signal.
            AppLogger.e(TAG, "Auto upgrade silent download failed", t)
        } finally {
            silentDownloading.set(false)
        }
    }

    /**
     * Streams the file in 64 KB chunks and returns 32 lowercase hex characters. The `and 0xff`
     * turns a signed byte such as -1 into 255, which is printed as "ff".
     */
    private fun computeMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().buffered(BUFFER_SIZE).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private val httpClient: OkHttpClient get() = httpClientLazy.value

    /** 升级包是否已下载且校验有效。 */
    fun hasValidPendingApk(): Boolean {
        // Both fields must be set. When an MD5 is known, every call hashes the whole file again.
        val file = cachedApk ?: return false
        val info = upgrade ?: return false
        return isCachedApkValid(file, info)
    }

    /** 是否有升级下载任务正在进行。 */
    fun isDownloading(): Boolean = inProgress.get()

    /** 退出前安装已下载的升级包。 */
    fun installOnExit(): Boolean {
        // Checks only that the file exists and is non-empty, not its MD5. The state is cleared as
        // soon as the install is launched, whatever its outcome, because the callback only logs.
        // So true means "launched", not "installed".
        val file = cachedApk ?: return false
        if (!file.exists() || file.length() <= 0L) return false
        if (AppLogger.isLoggable(Log.VERBOSE)) {
            Log.i(TAG, "Launching auto upgrade install on exit for: ${file.name}")
        }
        installer.install(file) { ok, msg ->
            if (AppLogger.isLoggable(Log.VERBOSE)) {
                Log.i(TAG, "Exit install launched: ok=$ok msg=$msg")
            }
        }
        this.upgrade = null
        this.cachedApk = null
        return true
    }

    /**
     * Queued on the same executor, so the check waits behind any running download. Exceptions are
     * delivered as a failed Result on the main thread.
     */
    fun requestUpgradeInfo(onResult: (Result<AppUpgradeInfo>) -> Unit) {
        executor.execute {
            val result = runCatching {
                apiClient.checkUpgrade()
            }
            mainHandler.post {
                onResult(result)
            }
        }
    }

    fun startUpgradeDownload(
        upgrade: AppUpgradeInfo,
        onProgress: (percent: Int, downloaded: Long, total: Long) -> Unit,
        onInstallLaunched: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A second call while one is active returns with no callback at all.
        if (!inProgress.compareAndSet(false, true)) {
            if (AppLogger.isLoggable(Log.DEBUG)) {
                Log.w(TAG, "Upgrade download already in progress")
            }
            return
        }
        executor.execute {
            try {
                val dir = ApkStorage.getDownloadDir(context)
                val target = File(dir, "market_upgrade_v${upgrade.versionCode}.apk")
                // The UI sees 100% and onInstallLaunched before install is even called. inProgress
                // stays true until the installer reports back.
                if (isCachedApkValid(target, upgrade)) {
                    ApkStorage.makeReadable(target)
                    if (AppLogger.isLoggable(Log.VERBOSE)) {
                        Log.i(TAG, "Using cached upgrade APK: ${target.name}")
                    }
                    mainHandler.post {
                        onProgress(100, target.length(), target.length())
                        onInstallLaunched()
                    }
                    installer.install(target) { ok, msg ->
                        if (AppLogger.isLoggable(Log.VERBOSE)) {
                            Log.i(TAG, "Install result: ok=$ok msg=$msg")
                        }
                        inProgress.set(false)
                        if (!ok) {
                            mainHandler.post {
                                onError(IllegalStateException(msg ?: "无法安装"))
                            }
                        }
                    }
                    return@execute
                }

                // A target that exists but failed validation is stale, so it is removed before
                // downloading.
                if (target.exists()) {
                    target.delete()
                }
                val tmpFile = File(dir, "market_upgrade_v${upgrade.versionCode}.tmp")
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }

                val request = Request.Builder()
                    .url(upgrade.apkUrl)
                    .header("User-Agent", "XileAppStore-Upgrade (Android TV)")
                    .get()
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP error ${response.code}")
                    }
                    val body = response.body ?: throw IllegalStateException("Empty response body")
                    val expectedSize = body.contentLength()
                    // Prefers the server's Content-Length and falls back to apkSize. With neither,
                    // the total is 0 and every progress report shows 0%.
                    val totalSize = when {
                        expectedSize > 0L -> expectedSize
                        upgrade.apkSize > 0L -> upgrade.apkSize
                        else -> 0L
                    }
                    var downloaded = 0L
                    BufferedInputStream(body.byteStream(), BUFFER_SIZE).use { input ->
                        BufferedOutputStream(FileOutputStream(tmpFile), BUFFER_SIZE).use { output ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            var read: Int
                            var lastPercent = -1
                            while (input.read(buffer).also { read = it } >= 0) {
                                output.write(buffer, 0, read)
                                downloaded += read
                                // For example, 5,000,000 of 10,000,000 bytes gives 50. The value
                                // is capped at 99, so 100 is only reported after checking and
                                // commit.
                                val percent = if (totalSize > 0L) {
                                    ((downloaded * 100L) / totalSize).toInt().coerceIn(0, 99)
                                } else {
                                    0
                                }
                                // Posts only when the percent changes, which keeps main-thread
                                // posts to about 100 per download.
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    // Copied into a val because downloaded keeps changing before
                                    // the posted lambda runs.
                                    val done = downloaded
                                    mainHandler.post {
                                        onProgress(percent, done, totalSize)
                                    }
                                }
                            }
                        }
                    }

                    // Compared only with the server's length, never with the apkSize fallback.
                    if (expectedSize > 0L && downloaded != expectedSize) {
                        throw IllegalStateException(
                            "Incomplete download: expected=$expectedSize actual=$downloaded"
                        )
                    }

                    if (!upgrade.apkMd5.isBlank()) {
                        val actualMd5 = computeMd5(tmpFile)
                        if (!actualMd5.equals(upgrade.apkMd5.trim(), ignoreCase = true)) {
                            tmpFile.delete()
                            throw IllegalStateException(
                                "MD5 mismatch: expected=${upgrade.apkMd5} actual=$actualMd5"
                            )
                        }
                    }

                    if (target.exists()) {
                        target.delete()
                    }
                    if (!tmpFile.renameTo(target)) {
                        throw IllegalStateException("Failed to commit upgrade APK file")
                    }
                    ApkStorage.makeReadable(target)

                    if (AppLogger.isLoggable(Log.VERBOSE)) {
                        Log.i(TAG, "Upgrade APK downloaded successfully: ${target.length()} bytes")
                    }

                    mainHandler.post {
                        onProgress(100, target.length(), target.length())
                        onInstallLaunched()
                    }
                    // inProgress is cleared only when the installer calls back. If it never does,
                    // later calls stay blocked.
                    installer.install(target) { ok, msg ->
                        if (AppLogger.isLoggable(Log.VERBOSE)) {
                            Log.i(TAG, "Install upgrade result: ok=$ok msg=$msg")
                        }
                        inProgress.set(false)
                        if (!ok) {
                            mainHandler.post {
                                onError(IllegalStateException(msg ?: "无法安装"))
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Also catches exceptions from installer.install. In that case onError can follow
                // an onInstallLaunched that was already posted.
                AppLogger.e(TAG, "Upgrade download failed", t)
                inProgress.set(false)
                // If the device is offline, any error, even an MD5 mismatch, is replaced by the
                // fixed network-unavailable message. SocketException also covers connection resets
                // mid-transfer.
                val finalError = if (!NetworkStatus.isConnected(context) ||
                    t is UnknownHostException ||
                    t is ConnectException ||
                    t is SocketTimeoutException ||
                    t is SocketException
                ) {
                    IllegalStateException("当前网络不可用，请检查网络设置")
                } else {
                    t
                }
                mainHandler.post {
                    onError(finalError)
                }
            }
        }
    }
}
