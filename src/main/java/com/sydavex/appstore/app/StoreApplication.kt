/*
 * Sets up the application process: environment setup runs in attachBaseContext, before onCreate,
 * so it is ready for everything that starts later. onCreate enables vector resources, records a
 * start time, initializes logging at the configured level, and stores and reads back the install
 * channel, passing "official". When level 2 is loggable, it logs the start and finish times,
 * measured from that timestamp, around the proxy call. The memory callbacks pass low-memory and
 * trim events on to the remote image cache.
 */
package com.sydavex.appstore.app

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import attribution.InstallAttribution
import config.LogConfig
import env.AppEnv
import app.image.RemoteImageCache
import app.log.AppLogger
import app.garvelix.ProxyDetector
import store.AppComponent

class StoreApplication : Application() {
    /**
     * This is built on first access rather than at startup, so onCreate spends no time
     * constructing the component.
     */
    val component: AppComponent by lazy { AppComponent(this) }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppEnv.init(this)
    }

    override fun onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The time is taken before super.onCreate, so the logged durations include the work done
        // there.
        val startedAt = SystemClock.uptimeMillis()
        super.onCreate()
        AppLogger.init(this, LogConfig.level())
        val channel = InstallAttribution.saveAndGetInstallChannel(this, "official")
        // A message that fails to build is logged as a placeholder instead of throwing
        if (AppLogger.isLoggable(Log.VERBOSE)) {
            val tag = "boot".takeIf { it.isNotBlank() } ?: "HarborMarket"
            val message = runCatching {
                "app.onCreate start ${SystemClock.uptimeMillis() - startedAt}ms v=1.0.1(101) channel=$channel"
            }
            Log.i(tag, message.getOrElse { "<log message evaluation failed: ${it.message}>" }, null)
        }
        ProxyDetector.disableProxy()
        if (AppLogger.isLoggable(Log.VERBOSE)) {
            val tag = "boot".takeIf { it.isNotBlank() } ?: "HarborMarket"
            val message = runCatching {
                "app.onCreate done ${SystemClock.uptimeMillis() - startedAt}ms"
            }
            Log.i(tag, message.getOrElse { "<log message evaluation failed: ${it.message}>" }, null)
        }
    }
    override fun onLowMemory() {
        super.onLowMemory()
        RemoteImageCache.clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        RemoteImageCache.trimMemory(level)
    }
}
