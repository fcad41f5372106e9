/*
 * Reroutes requests aimed at a primary host to a fallback host when the primary throws an
 * IOException or answers 502, 503 or 504. Only requests whose host and port match the primary are
 * rerouted. Everything passes through untouched when either base fails to parse or both bases name
 * the same endpoint. A failure sets a shared flag and timestamp so that requests in the next 60
 * seconds go straight to the fallback, and a later primary response that is not rerouted clears
 * the flag.
 */
package app.api

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

internal class FallbackHostInterceptor(
    primaryBase: String,
    fallbackBase: String
) : Interceptor {

    @Volatile
    private var usingFallback: Boolean = false

    @Volatile
    private var fallbackSinceMillis: Long = 0L

    private val primaryUrl: HttpUrl? = normalize(primaryBase).toHttpUrlOrNull()
    private val fallbackUrl: HttpUrl? = normalize(fallbackBase).toHttpUrlOrNull()

    /**
     * Only scheme, host and port are replaced, so the path, query and fragment of url are kept and
     * any path in base is ignored.
     */
    private fun rebaseUrl(url: HttpUrl, base: HttpUrl): HttpUrl {
        return url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .build()
    }

    /**
     * Scheme is ignored, but HttpUrl reports default ports, so http and https on one host (80
     * versus 443) count as different endpoints.
     */
    private fun sameEndpoint(a: HttpUrl, b: HttpUrl): Boolean {
        return a.host.equals(b.host, ignoreCase = true) && a.port == b.port
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val currentPrimary = primaryUrl
        val currentFallback = fallbackUrl

        if (currentPrimary == null || currentFallback == null || sameEndpoint(currentPrimary, currentFallback)) {
            return chain.proceed(request)
        }

        val now = System.currentTimeMillis()
        // 回退生效的 60 秒内，发往主地址的请求直接改发到备用地址
        if (usingFallback && now - fallbackSinceMillis < 60_000) {
            if (sameEndpoint(request.url, currentPrimary)) {
                val fallbackRequest = request.newBuilder()
                    .url(rebaseUrl(request.url, currentFallback))
                    .build()
                return try {
                    chain.proceed(fallbackRequest)
                } catch (throwable: IOException) {
                    // A failing fallback clears the flag so the next request tries the primary,
                    // and this request is not retried.
                    usingFallback = false
                    throw throwable
                }
            }
        }

        try {
            val response = chain.proceed(request)
            if (!response.isSuccessful && response.code in retryStatusCodes) {
                if (sameEndpoint(request.url, currentPrimary)) {
                    // Closing releases the discarded response's body and connection before the
                    // chain is used again.
                    response.close()
                    usingFallback = true
                    fallbackSinceMillis = now
                    val fallbackRequest = request.newBuilder()
                        .url(rebaseUrl(request.url, currentFallback))
                        .build()
                    return chain.proceed(fallbackRequest)
                }
            }
            if (usingFallback && sameEndpoint(request.url, currentPrimary)) {
                usingFallback = false
            }
            return response
        } catch (throwable: IOException) {
            if (!sameEndpoint(request.url, currentPrimary)) {
                throw throwable
            }
            usingFallback = true
            fallbackSinceMillis = now
            val fallbackRequest = request.newBuilder()
                .url(rebaseUrl(request.url, currentFallback))
                .build()
            return try {
                chain.proceed(fallbackRequest)
            } catch (fallbackThrowable: IOException) {
                // The primary's failure is attached as suppressed so both show in the trace, and
                // the flag stays set.
                fallbackThrowable.addSuppressed(throwable)
                throw fallbackThrowable
            }
        }
    }

    companion object {
        private val retryStatusCodes: Set<Int> = setOf(502, 503, 504)

        private fun normalize(base: String): String {
            val trimmed = base.trim()
            return if (trimmed.isEmpty() || trimmed.endsWith('/')) {
                trimmed
            } else {
                "$trimmed/"
            }
        }
    }
}
