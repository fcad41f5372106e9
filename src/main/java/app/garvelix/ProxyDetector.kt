/*
 * Detects whether traffic may go through a proxy or VPN, and can either refuse network use or
 * clear the JVM-level proxy settings. Both public entry points do nothing unless
 * FeatureGate.isEnabled() is true. Proxy detection checks JVM system properties, the global
 * http_proxy setting, the ConnectivityManager default proxy (API 23+), per-network link proxies
 * (API 21+) and the legacy Proxy.getHost. VPN detection checks for a network with the VPN
 * transport or an up interface whose name matches a prefix list. Each platform call is wrapped in
 * runCatching, so a failing call counts as nothing found.
 */
package app.garvelix

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Proxy
import android.net.ProxyInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.IOException
import java.net.NetworkInterface
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

object ProxyDetector {
    /**
     * Throws IOException, so a caller in a network path fails the request the same way as an
     * ordinary I/O error.
     */
    @Throws(IOException::class)
    fun enforceNoInterception(context: Context) {
        if (!FeatureGate.isEnabled()) return
        if (isInterceptionDetected(context)) {
            Log.w("CaptureGuard", "Proxy or VPN interception detected; blocking network request")
            throw IOException("Network environment is not supported")
        }
    }

    fun disableProxy() {
        if (!FeatureGate.isEnabled()) return
        // With this default selector, java.net connections that ask ProxySelector are sent direct.
        runCatching { ProxySelector.setDefault(NoProxySelector) }

        val keys = arrayOf(
            "http.proxyHost",
            "https.proxyHost",
            "socksProxyHost",
            "http.proxyPort",
            "https.proxyPort",
            "socksProxyPort",
        )
        keys.forEach { key ->
            runCatching { System.clearProperty(key) }
        }
        // "*" in http.nonProxyHosts matches every host, so the JVM HTTP handler bypasses any proxy
        // it would otherwise use.
        runCatching { System.setProperty("http.nonProxyHosts", "*") }
    }

    fun isInterceptionDetected(context: Context): Boolean {
        // Short-circuits: the VPN checks run only when no proxy was found.
        return hasSystemProxy(context) || hasVpnTransport(context)
    }

    private fun hasSystemProxy(context: Context): Boolean {
        val propertyKeys = arrayOf("http.proxyHost", "https.proxyHost", "socksProxyHost")
        propertyKeys.forEach { key ->
            val value = System.getProperty(key)
            // Any non-blank proxy host property is enough to return true.
            if (!value.isNullOrBlank()) return true
        }

        val global = runCatching {
            Settings.Global.getString(context.contentResolver, "http_proxy")
        }.getOrNull()
        if (!global.isNullOrBlank()) return true

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A failure or a missing platform method gives false here rather than stopping the
                // remaining checks.
                if (runCatching { Api23Checks.hasDefaultProxy(cm) }.getOrDefault(false)) return true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (runCatching { Api21Checks.hasProxyOnAnyNetwork(cm) }.getOrDefault(false)) return true
            }
        }

        // Last fallback through the older Proxy API; a non-blank host means a proxy is set.
        val sdkProxy = runCatching { Proxy.getHost(context) }.getOrNull()
        return !sdkProxy.isNullOrBlank()
    }

    private fun hasVpnTransport(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null && runCatching { Api21Checks.hasVpnNetwork(cm) }.getOrDefault(false)) {
                return true
            }
        }
        return hasVpnInterface()
    }

    /**
     * Lists the network interfaces, treating a null enumeration as none, and reports true if any
     * interface is up and its name starts with one of the candidates, ignoring case; any exception
     * gives false.
     */
    private fun hasVpnInterface(): Boolean {
        return runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            val candidates = listOf("", "", "ppp", "", "", "")
            interfaces.any { nif ->
                nif.isUp && candidates.any { prefix -> nif.name.startsWith(prefix, ignoreCase = true) }
            }
        }.getOrDefault(false)
    }

    private object NoProxySelector : ProxySelector() {
        override fun select(uri: URI?) = listOf(java.net.Proxy.NO_PROXY)
        /**
         * Nothing to record, since this selector never returns a real proxy.
         */
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
            // No-op.
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private object Api23Checks {
        fun hasDefaultProxy(cm: ConnectivityManager): Boolean {
            // A null result means no default proxy and gives false in isProxyConfigured.
            val proxy = cm.getDefaultProxy()
            return Api21Checks.isProxyConfigured(proxy)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private object Api21Checks {
        fun hasProxyOnAnyNetwork(cm: ConnectivityManager): Boolean {
            // allNetworks covers every network the system knows, not only the active one.
            val networks = cm.allNetworks
            return networks.any { network ->
                val props: LinkProperties? = cm.getLinkProperties(network)
                isProxyConfigured(props?.httpProxy)
            }
        }

        fun hasVpnNetwork(cm: ConnectivityManager): Boolean {
            val networks = cm.allNetworks
            return networks.any { network ->
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }

        fun isProxyConfigured(proxy: ProxyInfo?): Boolean {
            if (proxy == null) return false
            // A proxy counts only with a non-blank host and a positive port, or with a PAC URL;
            // host "" with port 8080 and no PAC gives false.
            if (!proxy.host.isNullOrBlank() && proxy.port > 0) return true
            if (proxy.pacFileUrl != Uri.EMPTY) return true
            return false
        }
    }
}
