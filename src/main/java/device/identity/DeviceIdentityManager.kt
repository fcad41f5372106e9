/*
 * Builds one DeviceIdentity per manager by hashing the most stable seed available and overlaying
 * server-assigned values kept in private SharedPreferences. The seed comes from the injected
 * SystemIdProvider first, then ANDROID_ID, then a persisted random installation UUID, and its
 * origin is recorded as the source. The stored server ID and serial are used only while the key
 * stored beside them equals the freshly computed key. The first result is cached, so later
 * preference changes are not seen by the same instance.
 */
package device.identity

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.sydavex.appstore.core.identity.DeviceIdentitySource
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Regex
import kotlin.text.RegexOption

class DeviceIdentityManager(
    context: Context,
    private val systemIdProvider: SystemIdProvider = SystemDeviceIdProvider()
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(
        "xile_appstore_device_identity",
        Context.MODE_PRIVATE
    )

    /**
     * Only the synchronized getter writes this field, and volatile keeps the published value
     * visible across threads.
     */
    @Volatile
    private var cachedIdentity: DeviceIdentity? = null

    @Synchronized
    fun getDeviceIdentity(): DeviceIdentity {
        cachedIdentity?.let { return it }

        // The installation ID is created even when a stronger seed exists, because the returned
        // identity always carries it.
        val installationId = getOrCreateInstallationId()
        val stableSeed = resolveStableSeed(installationId)
        val deviceKey = sha256Hex("acme-device-v1:${stableSeed.value}")
        val serverDeviceId = prefs.getString(KEY_SERVER_DEVICE_ID, null)?.trim()
            ?.takeIf { it.isNotEmpty() }
        val storedDeviceKey = prefs.getString(KEY_SERVER_DEVICE_KEY, null)
        val serverDeviceSn = prefs.getString(KEY_SERVER_DEVICE_SN, null)?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Server-assigned values apply only while the stored key matches the current one.
        val resolvedDeviceId = when {
            // Example: if the seed moved from ANDROID_ID to the installation UUID, the stored key
            // no longer matches, so deviceId becomes the first 32 characters of the new key and
            // deviceSn becomes null.
            storedDeviceKey != deviceKey || serverDeviceId == null -> deviceKey.take(32)
            else -> serverDeviceId
        }
        val resolvedDeviceSn = serverDeviceSn
            ?.takeIf { storedDeviceKey == deviceKey }
        val identity = DeviceIdentity(
            deviceKey = deviceKey,
            installationId = installationId,
            source = stableSeed.source,
            deviceId = resolvedDeviceId,
            deviceSn = resolvedDeviceSn
        )
        cachedIdentity = identity
        return identity
    }

    private fun getOrCreateInstallationId(): String {
        // A stored value is reused only if it still parses as a UUID; a missing or corrupt one is
        // replaced by a new one.
        prefs.getString(KEY_INSTALLATION_ID, null)
            ?.trim()
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?.let { return it }

        val generated = UUID.randomUUID().toString()
        // commit() writes synchronously, so the ID is on disk before it can seed a key.
        prefs.edit().putString(KEY_INSTALLATION_ID, generated).commit()
        return generated
    }

    private fun resolveStableSeed(installationId: String): StableSeed {
        systemIdProvider.getDeviceId(appContext)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                return StableSeed(DeviceIdentitySource.OEM_PERSISTENT, it.trim())
            }

        val androidId = runCatching {
            Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }.getOrNull()?.trim()
        // Null, blank or all-zero values fall through to the installation UUID.
        if (androidId.isUsableId()) {
            return StableSeed(DeviceIdentitySource.ANDROID_ID, androidId!!)
        }

        return StableSeed(DeviceIdentitySource.INSTALLATION_ID, installationId)
    }

    private fun sha256Hex(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it.toInt() and 0xff) }
    }

    private fun String?.isUsableId(): Boolean {
        val value = this.orEmpty()
        return value.isNotBlank() &&
            value != "" &&
            value.any { it != '0' }
    }

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_SERVER_DEVICE_ID = "server_device_id"
        const val KEY_SERVER_DEVICE_KEY = "server_device_key"
        const val KEY_SERVER_DEVICE_SN = "server_device_sn"
        val uuidPattern = Regex(
            "",
            RegexOption.IGNORE_CASE
        )
    }

    private data class StableSeed(val source: DeviceIdentitySource, val value: String)
}
