/*
 * Whether the store's HTTP client ignores any system proxy; it does.
 */
package app.proxy

object ProxyBypass {
    fun isEnabled(): Boolean = true
}
