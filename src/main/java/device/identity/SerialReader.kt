package device.identity

import android.annotation.SuppressLint
import android.os.Build

@SuppressLint("HardwareIds")
internal object SerialReader {
    // Runtime callers check Android 8+ before invoking this object.
    @Suppress("DEPRECATION")
    fun getSerial(): String = Build.getSerial()
}
