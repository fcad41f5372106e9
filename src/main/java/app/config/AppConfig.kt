/*
 * Client identity sent with every request, and the server addresses. The addresses default to the
 * store's own and are set by the system properties "store.apiBase", "store.apiFallback",
 * "store.imageBase" and "store.imageFallback", which point runs and tests at a local server. The
 * defaults use HTTPS, so an upgrade's address and hashes cannot be swapped on the way.
 */
package app.config

object AppConfig {
    const val PRODUCT_LINE = "tv-market"
    const val CLIENT_ID = "xile-market"

    fun apiBase(): String = System.getProperty("store.apiBase") ?: "https://api.store.example/"
    fun apiFallback(): String = System.getProperty("store.apiFallback") ?: "https://203.0.113.10:8082/"
    fun imageBase(): String = System.getProperty("store.imageBase") ?: "https://api.imagehost.example/"
    fun imageFallback(): String = System.getProperty("store.imageFallback") ?: "https://203.0.113.10:8082/"
}
