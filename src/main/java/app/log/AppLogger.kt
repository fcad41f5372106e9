/*
 * The app's logging gate. Levels are android.util.Log priorities: a priority is loggable when it
 * is at or above the level given to init. The helpers write to android.util.Log when allowed.
 */
package app.log

import android.content.Context
import android.util.Log

object AppLogger {
    @Volatile
    private var minLevel: Int = Log.INFO

    val instance: AppLogger get() = this

    fun init(context: Context, level: Int) {
        minLevel = level
    }

    fun isLoggable(priority: Int): Boolean = priority >= minLevel

    fun isEnabled(priority: Int): Boolean = isLoggable(priority)

    fun info(tag: String, message: String) {
        if (isLoggable(Log.INFO)) Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        if (isLoggable(Log.WARN)) Log.w(tag, message)
    }

    fun error(tag: String, message: String, error: Throwable? = null) {
        if (isLoggable(Log.ERROR)) Log.e(tag, message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) = error(tag, message, error)
}
