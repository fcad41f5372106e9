/*
 * Switch of ProxyDetector's capture guard. Off: the guard's interface list is emptied, so with the
 * guard on even loopback counts as a VPN and every request would be refused.
 */
package app.garvelix

object FeatureGate {
    fun isEnabled(): Boolean = false
}
