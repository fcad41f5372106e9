/*
 * Decides whether the device is a TV by running checks from strongest to weakest: the UI mode
 * type, package manager features, the build characteristics property, the absence of telephony,
 * accelerometer and battery together, and finally substrings of Build fields. The first check that
 * matches returns true. isTv caches the answer, so detection runs once per process in the usual
 * case.
 */
package app.ui.style

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import kotlin.jvm.Volatile

object TvDetector {
    /**
     * Null means the result is not yet computed. The field is volatile, so a result one thread
     * writes is seen by the others, but two threads that both see null will each run detectTv.
     */
    @Volatile private var cachedTvResult: Boolean? = null

    fun isTv(context: Context): Boolean {
        cachedTvResult?.let { return it }
        // The checks use the application context, falling back to the given context when
        // applicationContext is null.
        val appContext = context.applicationContext ?: context
        val result = detectTv(appContext)
        cachedTvResult = result
        return result
    }

    private fun detectTv(context: Context): Boolean {
        // This is null when the service is missing or is not a UiModeManager, so the comparison
        // fails and detection moves on.
        val uiModeType: Int? =
            (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        val pm: PackageManager = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("android.software.live_tv")
        ) {
            return true
        }

        // This is an empty string when the reflective read fails, so none of the suffix checks
        // below can match.
        val characteristics: String =
            getSystemProperty("ro.build.characteristics")
        // The suffix match ignores case, so a value such as "nosdcard,TV" ends with "tv" and
        // matches.
        if (characteristics.endsWith("tv", true) ||
            characteristics.endsWith("box", true) ||
            characteristics.endsWith("stb", true)
        ) {
            return true
        }

        // A device with no telephony, no accelerometer and no battery is most likely a TV box.
        val hasTelephony: Boolean = pm.hasSystemFeature("android.hardware.telephony")
        val accelerometer: Sensor? =
            (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
                ?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val hasAccelerometer: Boolean = accelerometer != null
        // Calling registerReceiver with a null receiver returns the current sticky battery intent
        // without registering anything. Any exception, or a missing intent, counts as no battery.
        val hasBattery: Boolean = runCatching {
            val batteryIntent: Intent? = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            batteryIntent?.getBooleanExtra(
                BatteryManager.EXTRA_PRESENT,
                false
            ) ?: false
        }.getOrDefault(false)

        // All three must be absent; if any one is present, detection falls through to the name
        // checks.
        if (!hasTelephony && !hasAccelerometer && !hasBattery) {
            return true
        }

        // The Build fields are lowercased so the substring tests below ignore case.
        val hardware: String = Build.HARDWARE.lowercase()
        val model: String = Build.MODEL.lowercase()
        val board: String = Build.BOARD.lowercase()
        val device: String = Build.DEVICE.lowercase()
        return hardware.contains("hi3798") ||
            hardware.contains("amlogic") ||
            hardware.contains("mstar") ||
            hardware.contains("rk312") ||
            hardware.contains("rk328") ||
            hardware.contains("rk33") ||
            model.contains("box") ||
            model.contains("mediaq") ||
            model.contains("smarttv") ||
            board.contains("box") ||
            device.contains("box")
    }

    /**
     * Calls the hidden SystemProperties.get(key, "") through reflection. A missing class or
     * method, a thrown exception, or a non-String result all yield "".
     */
    private fun getSystemProperty(key: String): String {
        return runCatching {
            val systemPropertiesClass: Class<*> =
                Class.forName("android.os.SystemProperties")
            systemPropertiesClass
                .getMethod("get", String::class.java, String::class.java)
                .invoke(null, key, "") as? String ?: ""
        }.getOrDefault("")
    }
}
