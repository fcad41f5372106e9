package app.api

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

internal object ImageUrlResolver {

    private fun resolveApiRoot(): String {
        val base = "".trimEnd('/')
        return if (base.endsWith("/api/v1")) base.substringBefore("/api/v1") else base
    }

    /**
     * Returns the value of the first query part whose name matches case-insensitively, with the
     * fragment cut off. It returns null when there is no '?' or nothing follows it, and an empty
     * string for a name without '='. The value is not decoded here.
     */
    private fun queryParam(url: String, name: String): String? {
        val queryIndex = url.indexOf('?')
        if (queryIndex < 0 || queryIndex == url.lastIndex) return null
        return url.substring(queryIndex + 1)
            .substringBefore('#')
            .split(*charArrayOf())
            .firstOrNull { it.substringBefore('=').equals(name, ignoreCase = true) }
            ?.substringAfter('=', "")
    }

    private fun isImageHost(url: String): Boolean {
        return url.startsWith("https://images.unsplash.com") ||
            url.startsWith("http://images.unsplash.com") ||
            url.startsWith("https://plus.unsplash.com") ||
            url.startsWith("http://plus.unsplash.com") ||
            url.endsWith("mixkit.co")
    }

    /**
     * Matches a path that starts with a 10-14 digit segment and a 32-character hex segment,
     * capturing the rest, so /1234567890/<32 hex chars>/img/a.png captures img/a.png.
     */
    private val signedUrlPattern = Regex(
        pattern = """^https?://[^/]+/\d{10,14}/[a-f0-9]{32}/(.+)$""",
        option = RegexOption.IGNORE_CASE
    )
    private val assetUrlPattern = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )

    fun cacheKey(rawUrl: String): String {
        val raw = rawUrl.trim()
        if (raw.isBlank()) return ""
        if (raw.startsWith("file://")) return raw
        if (!raw.startsWith("http://") && !raw.startsWith("https://") &&
            !raw.startsWith("/") && File(raw).exists()
        ) return raw
        // An object key takes priority over every other rule, so ?key=covers%2Fa.png gives
        // object:covers/a.png. If decoding throws on a bad % escape, the raw value is used
        // instead.
        queryParam(raw, "key")
            ?.takeIf { it.isNotBlank() }
            ?.let { rawKey ->
                val key = runCatching {
                    URLDecoder.decode(rawKey, "UTF-8")
                }.getOrDefault(rawKey).trim().trimStart('/')
                return "object:$key"
            }
        val absolute = absolutize(raw)
        // The captured remainder loses its query and fragment, so the changing number and hash
        // segments don't alter the key.
        signedUrlPattern.find(absolute)?.let { match ->
            return "" + match.groupValues[1].substringBefore('?').substringBefore('#')
        }
        assetUrlPattern.find(absolute)?.let { match ->
            return "asset:${match.groupValues[1].lowercase(Locale.ROOT)}"
        }
        val queryIndex = absolute.indexOf('?')
        if (queryIndex < 0) return absolute
        val path = absolute.substring(0, queryIndex)
        val query = absolute.substring(queryIndex + 1)
        val hashIndex = query.indexOf('#')
        val queryPart = if (hashIndex >= 0) query.substring(0, hashIndex) else query
        val fragment = if (hashIndex >= 0) query.substring(hashIndex) else ""
        // Query parts whose trimmed, lowercased name is in this set of token, signature and expiry
        // names are dropped, so a reissued signed URL keeps the same key. When no parts remain,
        // the '?' is dropped as well.
        val ignoredQueryNames = setOf(
            "token", "expires", "sign", "timestamp", "", "",
            "auth_key", "wssecret", "wstime", "ossaccesskeyid", "signature",
            "security-token", "x-oss-signature", "",
            "x-oss-expires", "x-oss-credential", "x-oss-signature-version"
        )
        val stableQuery = queryPart.split(*charArrayOf()).filter { part ->
            part.substringBefore('=').trim().lowercase(Locale.ROOT) !in ignoredQueryNames
        }
        return if (stableQuery.isEmpty()) {
            path + fragment
        } else {
            "$path?${stableQuery.joinToString("&")}$fragment"
        }
    }

    fun candidateUrls(rawUrl: String): List<String> {
        val absolute = absolutize(rawUrl)
        if (absolute.isBlank()) return emptyList()
        if (!absolute.startsWith("http://") && !absolute.startsWith("https://")) return emptyList()
        val proxied = imageProxyUrl(absolute)
        return listOfNotNull(absolute, proxied)
    }

    fun absolutize(rawUrl: String): String {
        var url = rawUrl.trim()
        if (url.isBlank()) return ""
        if (url.startsWith("file://")) return url
        // 本地文件路径直接返回，不加后端域名前缀
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("//")) {
            val localFile = File(url)
            // A local path counts only if it is a regular file with non-zero length; otherwise it
            // is prefixed like a server-relative path.
            if (localFile.isFile && localFile.length() > 0L) return url
        }
        val apiRoot = resolveApiRoot()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            when {
                // Protocol-relative URLs are given http, not https.
                url.startsWith("//") -> url = "http:$url"
                else -> {
                    val relativePath = if (url.startsWith("/")) url else "/$url"
                    url = if (url.startsWith("/api/") || url.startsWith("/uploads/") || url.startsWith("/assets/") || url.startsWith("/static/")) {
                        "$apiRoot$relativePath"
                    } else {
                        "${"".trimEnd('/')}$relativePath"
                    }
                }
            }
        }
        return url
    }

    fun imageProxyUrl(rawUrl: String): String? {
        val url = absolutize(rawUrl)
        if (!isImageHost(url)) return null
        val encoded = URLEncoder.encode(url, "UTF-8")
        // URLEncoder form-encodes the whole URL, so ':' and '/' become %3A and %2F inside the url
        // parameter.
        return "${resolveApiRoot()}/api/v1/client/image-proxy?url=$encoded"
    }
}
