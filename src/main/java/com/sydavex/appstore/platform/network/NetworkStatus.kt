/*
 * Reports whether the device has an internet-capable network and lets callers subscribe to
 * connectivity changes. isConnected checks once, using the active network's capabilities on API
 * 23+ and NetworkInfo below that, and returns false while forceOffline is set. observeNetwork
 * prefers a ConnectivityManager network callback and falls back to a CONNECTIVITY_ACTION broadcast
 * receiver when no manager is available or registration throws. Both paths go through one throttle
 * per subscription, and the caller must stop() the returned subscription to detach the listener.
 */
package com.sydavex.appstore.platform.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import kotlin.jvm.internal.Ref.LongRef

object NetworkStatus {
    /**
     * Only isConnected reads this flag, so observeNetwork callbacks keep firing while it is set.
     */
    @Volatile
    var forceOffline: Boolean = false

    /** 判断当前是否有网络连接；[forceOffline] 为 true 时恒返回 false。 */
    fun isConnected(context: Context): Boolean {
        if (forceOffline) return false
        val manager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.isConnected == true
        }
    }

    fun isOnline(context: Context): Boolean = isConnected(context)

    /**
     * onAvailable runs both when a network appears and when one is lost, so callers should
     * re-query isConnected rather than assume the network is up.
     */
    fun observeNetwork(
        context: Context,
        onAvailable: () -> Unit
    ): NetworkSubscription {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // 网络状态变化常会扎堆触发，用「1 秒窗口」合并，避免同一回调被连续调用多次。
        // SystemClock.uptimeMillis 单调递增，不受系统时间修改影响。
        // 起始为 0L，首个事件立即触发。
        val notifyThrottle = LongRef()
        // The callback path needs a non-null manager; a null manager goes straight to the receiver
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && manager != null) {
            val callback = ConnectivityCallback(notifyThrottle, onAvailable)
            try {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                // If building the request or registering throws, nothing is registered and the
                // broadcast receiver below takes over.
                manager.registerNetworkCallback(request, callback)
                return NetworkCallbackSubscription(manager, callback)
            } catch (error: Exception) {
                // fall back to receiver registration below
            }
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notifyThrottled(notifyThrottle, onAvailable)
            }
        }
        // The receiver is registered on the application context, and ReceiverSubscription
        // unregisters it from that same context.
        @Suppress("DEPRECATION")
        appContext.registerReceiver(
            receiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
        return ReceiverSubscription(appContext, receiver)
    }

    /** 1 秒窗口内的多次触发只回调一次；首个事件总能放行。 */
    private fun notifyThrottled(throttle: LongRef, onAvailable: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        // Example: if the last call was at 5000 ms, an event at 5600 ms is dropped because 600 <
        // 1000, and one at 6000 ms fires and moves the window start to 6000.
        if (now - throttle.element < 1000L) return
        throttle.element = now
        onAvailable()
    }

    private class ConnectivityCallback(
        private val throttle: LongRef,
        private val onAvailable: () -> Unit
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            notifyThrottled(throttle, onAvailable)
        }

        // 断网时同样通知上层，使其能刷新网络状态。
        override fun onLost(network: Network) {
            notifyThrottled(throttle, onAvailable)
        }
    }

    private class NetworkCallbackSubscription(
        private val manager: ConnectivityManager,
        private val callback: ConnectivityCallback
    ) : NetworkSubscription {
        /**
         * Any throwable from unregistering is swallowed, so calling stop() again does not
         * propagate an error.
         */
        override fun stop() {
            try {
                manager.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
            }
        }
    }

    private class ReceiverSubscription(
        private val context: Context,
        private val receiver: BroadcastReceiver
    ) : NetworkSubscription {
        override fun stop() {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * observeNetwork returns this handle, and stop() is the only way to detach the listener it
     * installed.
     */
    interface NetworkSubscription {
        fun stop()
    }
}
