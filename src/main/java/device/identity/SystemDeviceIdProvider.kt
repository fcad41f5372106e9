/*
 * Supplies a device ID from vendor system properties or the hardware serial, and returns null when
 * the needed permissions are missing or no candidate passes validation. Either
 * READ_PRIVILEGED_PHONE_STATE or FORCE_STOP_PACKAGES unlocks the property lookup, but the serial
 * is read only with READ_PRIVILEGED_PHONE_STATE.
 */
package device.identity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class SystemDeviceIdProvider : SystemIdProvider {
    override fun getDeviceId(context: Context): String? {
        if (!hasPrivilegedPermission(context)) return null

        // Vendor system properties take precedence over the hardware serial.
        readSystemPropertyId()?.let { return it }

        if (!hasPhoneStatePermission(context)) return null

        return readSerial()
    }

    private fun readSerial(): String? {
        val serial = runCatching {
            // From Android 8 the serial comes from Build.getSerial, and any exception it throws
            // becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SerialReader.getSerial()
            } else {
                Build.SERIAL
            }
        }.getOrNull()

        return serial.takeIf { isValidId(it) }
    }

    @Suppress("PrivateApi")
    private fun readSystemPropertyId(): String? {
        // SystemProperties is a hidden class reached by reflection, so if it or its get(String,
        // String) method cannot be found, no property ID is returned.
        val systemPropertiesClass = runCatching {
            Class.forName("android.os.SystemProperties")
        }.getOrNull() ?: return null

        val getProperty = runCatching {
            systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
        }.getOrNull() ?: return null

        // Keys are tried in array order and the first value that passes isValidId wins, so the
        // vendor-prefixed key takes precedence.
        return DEVICE_ID_PROPERTIES.firstNotNullOfOrNull { key ->
            runCatching {
                getProperty.invoke(null, key, "") as? String
            }.getOrNull()?.takeIf { isValidId(it) }?.trim()
        }
    }

    private fun hasPhoneStatePermission(context: Context): Boolean {
        return context.checkCallingOrSelfPermission(
            "android.permission.READ_PRIVILEGED_PHONE_STATE"
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasPrivilegedPermission(context: Context): Boolean {
        return hasPhoneStatePermission(context) ||
            context.checkCallingOrSelfPermission(
                "android.permission.FORCE_STOP_PACKAGES"
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isValidId(value: String?): Boolean {
        val id = value?.trim().orEmpty()
        // After trimming, an ID must be 8 to 128 characters long, must not be "unknown" in any
        // letter case, and must contain at least one non-zero character.
        return id.length in 8..128 &&
            !id.equals("unknown", ignoreCase = true) &&
            id.any { it != '0' } &&
            validIdPattern.matches(id)
    }

    private companion object {
        val validIdPattern = Regex("")
        val DEVICE_ID_PROPERTIES = arrayOf(
            "ro.vendor.xile.device_id",
            "ro.xile.device_id"
        )
    }
}
