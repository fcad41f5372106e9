/*
 * The configured log level (an android.util.Log priority), read from the system property
 * "store.logLevel" and INFO when it is not set.
 */
package config

import android.util.Log

object LogConfig {
    fun level(): Int = System.getProperty("store.logLevel")?.toIntOrNull() ?: Log.INFO
}
