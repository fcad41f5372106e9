/*
 * Downloads a catalogue app's APK into ApkStorage's download dir on one worker thread, checks it
 * against the catalogue's md5 and size and its own manifest (package and minSdkVersion), then hands
 * it to ApkInstaller. Progress per package goes to the listeners on the main thread; null tells
 * them to re-sync after a package's state is cleared. A complete, valid APK already in the dir is
 * installed again without a new download.
 */
package app.download

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.api.toUserMessage
import app.log.AppLogger
import app.store2.DownloadProgress
import app.store2.StoreApp
import app.text.ToastHelper
import com.sydavex.appstore.platform.store.SdkIncompatibleException
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * An entry in states lives from download() until finish(), so it serves as the in-flight guard as
 * well as the progress listeners read.
 */
class ApkDownloader(
    context: Context,
    private val apiClient: StoreApiClient,
    private val installer: ApkInstaller
) {
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so queued downloads run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "apk-download").apply { isDaemon = true } }
    private val states = ConcurrentHashMap<String, DownloadProgress>()
    /**
     * A copy-on-write list lets the main thread iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArrayList<(DownloadProgress?) -> Unit>()

    fun addListener(listener: (DownloadProgress?) -> Unit) { listeners.addIfAbsent(listener) }

    fun removeListener(listener: (DownloadProgress?) -> Unit) { listeners.remove(listener) }

    fun getState(packageName: String): DownloadProgress? = states[packageName]

    /**
     * Copies the map, so callers see a snapshot that later progress does not change.
     */
    fun snapshotStates(): Map<String, DownloadProgress> = HashMap(states)

    /** 下载目录里已有该应用完整、有效的安装包。 */
    fun isApkInstallable(app: StoreApp): Boolean =
        app.packageName.isNotBlank() && runCatching { verify(apkFile(app), app) }.isSuccess

    fun download(app: StoreApp) {
        val pkg = app.packageName
        if (pkg.isBlank()) return
        // putIfAbsent drops a second request for a package already queued or running; the 0%
        // placeholder makes getState non-null at once.
        if (states.putIfAbsent(pkg, DownloadProgress(pkg, 0, false)) != null) return
        executor.execute { downloadAndInstall(app) }
    }

    private fun downloadAndInstall(app: StoreApp) {
        val pkg = app.packageName
        val file = apkFile(app)
        try {
            // A file already in the dir that passes every check skips the network; one that fails
            // any check is fetched again.
            if (!isApkInstallable(app)) {
                report(DownloadProgress(pkg, 0, false))
                fetch(app, file)
            }
            // Runs verify again after fetching, so a download that mismatches the catalogue throws
            // here.
            val info = verify(file, app)
            if (info.minSdkVersion > Build.VERSION.SDK_INT) {
                throw SdkIncompatibleException(app.name, info.minSdkVersion, Build.VERSION.SDK_INT)
            }
            // 100 is reported only after verification; the installer callback clears the state,
            // and a null message on success means no toast.
            report(DownloadProgress(pkg, 100, true))
            installer.install(file) { ok, msg -> finish(pkg, if (ok) null else msg) }
        } catch (t: Throwable) {
            AppLogger.error(TAG, "download failed: $pkg", t)
            // Deleting the APK on any failure makes the next attempt download afresh.
            file.delete()
            // SdkIncompatibleException keeps its own message; everything else goes through
            // toUserMessage.
            finish(pkg, if (t is SdkIncompatibleException) t.message else t.toUserMessage())
        }
    }

    private fun fetch(app: StoreApp, file: File) {
        // Bytes go to a .tmp file that is renamed at the end, so the final name never holds a
        // partial download.
        val tmp = File(file.parentFile, file.name + ".tmp")
        val request = Request.Builder().url(app.downloadUrl).get().build()
        apiClient.okHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP error ${response.code}")
            val body = response.body ?: throw IOException("Empty response body")
            // An unknown (-1) or zero content length falls back to the catalogue size; if both are
            // unknown, percent stays 0.
            val total = body.contentLength().takeIf { it > 0L } ?: app.sizeBytes
            var downloaded = 0L
            var lastPercent = 0
            body.byteStream().use { input ->
                tmp.outputStream().buffered().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Capped at 99 so that 100 means verified; 5 MB of 20 MB gives 25, and a
                        // report is posted only when the value changes.
                        val percent = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 99) else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            report(DownloadProgress(app.packageName, percent, false))
                        }
                    }
                }
            }
        }
        // renameTo signals failure by returning false, so it is turned into an exception here.
        if (!tmp.renameTo(file)) throw IOException("Failed to commit ${file.name}")
    }

    /** 按目录给出的 md5/大小与安装包自身的包名校验，失败抛异常。 */
    private fun verify(file: File, app: StoreApp): ApkManifestInfo {
        // check throws IllegalStateException, so runCatching in isApkInstallable and the catch in
        // downloadAndInstall both see a failure.
        check(file.isFile && file.length() > 0L) { "安装包不存在" }
        // A catalogue size of zero or less skips the size check.
        check(app.sizeBytes <= 0L || file.length() == app.sizeBytes) { "安装包大小不符" }
        // A blank md5 skips the hash check; otherwise the trimmed value is compared without regard
        // to case.
        check(app.md5.isBlank() || md5(file).equals(app.md5.trim(), ignoreCase = true)) { "安装包校验失败" }
        // A null manifest means the file could not be parsed; the package must then match the
        // catalogue entry.
        val info = checkNotNull(ManifestParser.readManifest(file)) { "安装包无法解析" }
        check(info.packageName == app.packageName) { "安装包与应用不符" }
        return info
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
        }
        // Each byte is masked to 0..255 and written as two lowercase hex digits, so byte -1
        // becomes "ff".
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * The versionCode in the name gives each version its own file, for example pkg_42.apk.
     */
    private fun apkFile(app: StoreApp): File =
        File(ApkStorage.getDownloadDir(context), "${app.packageName}_${app.versionCode}.apk")

    private fun report(progress: DownloadProgress) {
        // The state is stored before the post, so getState sees it at once while listeners are
        // called on the main thread.
        states[progress.packageName] = progress
        mainHandler.post { listeners.forEach { it(progress) } }
    }

    private fun finish(packageName: String, message: String?) {
        // Removal happens at once, so a new download() is accepted before listeners hear null.
        states.remove(packageName)
        mainHandler.post {
            if (message != null) ToastHelper.showPlainToast(context, message)
            listeners.forEach { it(null) }
        }
    }

    companion object {
        private const val TAG = "ApkDownloader"
        /**
         * 64 KiB buffer shared by fetch and md5.
         */
        private const val BUFFER_SIZE = 64 * 1024
    }
}
