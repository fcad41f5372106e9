/*
 * Declares one lookup that returns a device identifier for a context, or null.
 */
package device.identity

import android.content.Context

interface SystemIdProvider {
    fun getDeviceId(context: Context): String?
}
