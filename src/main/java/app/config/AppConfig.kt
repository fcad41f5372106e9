/*
 * Client identity sent with every request, and the server addresses. The addresses default to the
 * store's own and are set by the system properties "store.apiBase", "store.apiFallback",
 * "store.imageBase" and "store.imageFallback", which point runs and tests at a local server.
 */
package app.config

object AppConfig {
    const val PRODUCT_LINE = "tv-market"
    const val CLIENT_ID = "xile-market"

    fun apiBase(): String = System.getProperty("store.apiBase") ?: "http://api.store.example/"
    fun apiFallback(): String = System.getProperty("store.apiFallback") ?: "http://203.0.113.10:8082/"
    fun imageBase(): String = System.getProperty("store.imageBase") ?: "http://api.imagehost.example/"
    fun imageFallback(): String = System.getProperty("store.imageFallback") ?: "http://203.0.113.10:8082/"
}
