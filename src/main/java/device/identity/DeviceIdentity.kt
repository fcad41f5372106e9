/*
 * Holds a device's hashed key, installation UUID, seed source, and resolved ID and serial.
 */
package device.identity

import com.sydavex.appstore.core.identity.DeviceIdentitySource

data class DeviceIdentity(
    val deviceKey: String,
    val installationId: String,
    val source: DeviceIdentitySource,
    val deviceId: String,
    val deviceSn: String?
)
