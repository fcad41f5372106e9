/*
 * Chooses and creates the directory for downloaded APKs, and widens file and directory permissions
 * so another process, such as the package installer, can read them.
 */
package app.download

import android.content.Context
import android.os.Environment
import java.io.File

object ApkStorage {
    fun getDownloadDir(context: Context): File {
        val appContext: Context = context.applicationContext ?: context
        val cache: File? = runCatching { appContext.externalCacheDir }.getOrNull()
        val mounted = runCatching { Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() }.getOrDefault(false)
        // External cache is used only when it exists and storage is mounted; e.g. an unmounted
        // card gives cacheDir/apk_downloads.
        val baseDir: File = if (cache != null && mounted) cache else appContext.cacheDir
        val dir = File(baseDir, "apk_downloads")
        if (!dir.exists()) dir.mkdirs()
        runCatching { dir.setReadable(true, false); dir.setExecutable(true, false) }
        return dir
    }

    fun makeReadable(file: File) {
        runCatching {
            file.setReadable(true, false)
            file.parentFile?.setReadable(true, false)
            file.parentFile?.setExecutable(true, false)
        }
    }
}
