/*
 * Installs a downloaded APK. install() first rejects a missing or empty file and loosens the
 * file's permissions through ApkStorage. It then tries a blocking pm install shell command. If
 * that returns false, it opens the system installer through an ACTION_VIEW intent. The caller gets
 * the outcome through onResult, while onInstalled fires only when the installer screen starts.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import app.log.AppLogger
import java.io.File

class ApkInstaller(context: Context) {

    private val context: Context = context.applicationContext

    /** 系统安装界面成功打开后回调 */
    var onInstalled: (() -> Unit)? = null

    private fun launchInstallIntent(file: File): Boolean {
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileProvider",
                file,
            )
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Any failure to start the activity, such as having no handler, yields false, and then
        // onInstalled is not invoked.
        val launched = try {
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
        if (launched) {
            onInstalled?.invoke()
        }
        return launched
    }

    /**
     * 通过 pm install 命令静默安装（需要 INSTALL_PACKAGES 权限）
     */
    private fun installSilently(file: File): Boolean {
        // Without INSTALL_PACKAGES nothing is run and false is returned, which makes install()
        // fall back to the intent.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INSTALL_PACKAGES)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        return try {
            // 使用 shell 命令静默安装
            val process = Runtime.getRuntime().exec(arrayOf("pm", "install", "-r", "-d", file.absolutePath))
            // The process is waited on before both streams are read; -r allows replacing an
            // installed package and -d allows a lower version code.
            val exitCode = process.waitFor()
            val stdout = process.inputStream.bufferedReader().use { it.readText() }
            val stderr = process.errorStream.bufferedReader().use { it.readText() }
            // Success needs no "Failure" or "Error" anywhere in the combined output, plus either
            // "Success" or exit code 0; e.g. exit 0 with empty output passes, while "Success" next
            // to an "Error" line fails.
            val output = stdout + stderr
            if (AppLogger.isLoggable(Log.VERBOSE)) {
                val tag = TAG.takeUnless { it.isBlank() } ?: "DemoMarket"
                val message = runCatching { "silent install code=$exitCode output=${output.take(200)}" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
            // pm install 成功输出 "Success"，失败输出错误信息
            !output.contains("Failure", ignoreCase = true)
                && !output.contains("Error", ignoreCase = true)
                && (output.contains("Success", ignoreCase = true) || exitCode == 0)
        } catch (e: Throwable) {
            false
        }
    }

    fun install(apk: File, onResult: (Boolean, String) -> Unit) {
        if (!apk.exists() || apk.length() == 0L) {
            onResult.invoke(false, "安装包不存在")
            return
        }
        ApkStorage.makeReadable(apk)

        // 优先尝试静默安装（需要 INSTALL_PACKAGES 权限）
        val silent = installSilently(apk)
        if (silent) {
            onResult.invoke(true, "静默安装成功")
            return
        }

        // Fallback: 打开系统安装界面
        val pendingOk = launchInstallIntent(apk)
        onResult.invoke(pendingOk, if (pendingOk) "已打开系统安装界面" else "无法打开系统安装界面")
    }

    companion object {
        private val TAG = "ApkInstaller"
    }
}
