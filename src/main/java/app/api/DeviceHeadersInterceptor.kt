/*
 * Adds client, app and device headers to each outgoing OkHttp request before passing it down the
 * chain. Each call reads the device identity from the identity manager and app values from
 * configuration and install attribution, then runs them through sanitizeValue. It sets them with
 * header(), which replaces any value of the same name already on the request. The Device-Id,
 * Device-Sn and MAC headers are added only when their values are non-blank.
 */
package app.api

import android.content.Context
import android.os.Build
import attribution.InstallAttribution
import app.config.AppConfig
import app.device.MacAddressReader
import device.identity.DeviceIdentityManager
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceHeadersInterceptor(
    context: Context,
    private val identityManager: DeviceIdentityManager
) : Interceptor {

    private val appContext = context.applicationContext

    /**
     * OkHttp rejects header values with control or non-ASCII characters, so only 0x20..0x7E is
     * kept and null becomes empty. A result that is blank after trimming gives fallback: a model
     * name with an accented letter and trailing spaces loses both, and a name made only of
     * non-ASCII characters becomes fallback.
     */
    private fun sanitizeValue(value: String?, fallback: String): String {
        val sanitized = buildString(value.orEmpty().length) {
            value.orEmpty().forEach { ch ->
                if (ch.code in 0x20..0x7E) append(ch)
            }
        }.trim()
        return sanitized.ifBlank { fallback }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val identity = identityManager.getDeviceIdentity()
        val versionName = sanitizeValue("1.0.1", "0")
        val channel = sanitizeValue(InstallAttribution.getInstallChannel(appContext), "default")
        val productLine = sanitizeValue(AppConfig.PRODUCT_LINE, "unknown")
        val clientId = sanitizeValue(AppConfig.CLIENT_ID, "unknown")
        // This is the numeric API level, such as 34, not the release name.
        val platformVersion = Build.VERSION.SDK_INT.toString()
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Request-Id", UUID.randomUUID().toString())
            .header("Client-Id", clientId)
            .header("Client-Package", sanitizeValue(appContext.packageName, "unknown"))
            .header("Client-Version", versionName)
            .header("Client-Build", "101")
            .header("Client-Channel", channel)
            .header("Product-Line", productLine)
            .header("Device-Key", identity.deviceKey)
            .header("Installation-Id", identity.installationId)
            .header("Device-Identity-Source", identity.source.name)
            .header("Device-Brand", sanitizeValue(Build.BRAND, sanitizeValue(Build.MANUFACTURER, "unknown")))
            .header("Device-Model", sanitizeValue(Build.MODEL, "unknown"))
            .header("Platform", "Android")
            .header("Platform-Version", platformVersion)
            .header("User-Agent", "XileAppStore/$versionName (Android $platformVersion; $channel; build/101; product/$productLine)")
            .apply {
                // deviceId is non-null and only checked for blank, while deviceSn is nullable, so
                // both null and blank are skipped.
                if (identity.deviceId.isNotBlank()) {
                    header("Device-Id", sanitizeValue(identity.deviceId, "unknown"))
                }
                if (!identity.deviceSn.isNullOrBlank()) {
                    header("Device-Sn", sanitizeValue(identity.deviceSn, "unknown"))
                }
                // 注入有线与无线网卡的 MAC 地址
                // MAC 读取为空时不发送对应 header
                val ethMac  = sanitizeValue(MacAddressReader.getMacAddress(), "")
                // A null or non-printable result from a reader becomes an empty string here, which
                // the checks below skip.
                val wifiMac = sanitizeValue(MacAddressReader.getWifiMacAddress(appContext), "")
                if (ethMac.isNotBlank() && ethMac != "") {
                    header("Device-Eth-Mac", ethMac)
                }
                if (wifiMac.isNotBlank() && wifiMac != "") {
                    header("Device-Wifi-Mac", wifiMac)
                }
            }
            .build()
        return chain.proceed(request)
    }
}
