/*
 * Fetches app-store data over HTTP and maps the JSON replies into store model objects by hand.
 * Each endpoint method runs ProxyDetector.enforceNoInterception first, then builds a URL from
 * baseUrl. Versioned endpoints may add version and resign query parameters. The request goes
 * through requestJson on one lazily built OkHttpClient that all calls share. Versioned endpoints
 * read the server version first and return an empty StorePayload with notModified=true when the
 * server reports no change. parseApp and parseApps are shared by every app-listing endpoint and
 * accept missing fields, alternate field names and mixed array or string encodings.
 */
package app.download

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.api.ApiResponseParser
import app.api.DeviceHeadersInterceptor
import app.api.FallbackHostInterceptor
import app.config.AppConfig
import app.log.AppLogger
import app.garvelix.ProxyDetector
import app.proxy.ProxyBypass
import app.store2.AppUpgradeInfo
import app.store2.OpsPage
import app.store2.OpsRow
import app.store2.RankingColumn
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreContactConfig
import app.store2.StoreTab
import app.store2.toCardLayout
import com.sydavex.appstore.platform.network.NetworkStatus
import device.identity.DeviceIdentityManager
import java.net.Proxy
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its only shared state is the lazily built client. requestJson blocks on execute(), so callers
 * must run off the main thread, where Android rejects network calls.
 */
class StoreApiClient(
    context: Context,
    identityManager: DeviceIdentityManager,
) {
    /**
     * Keeps the application context rather than the one passed in, so this long-lived client does
     * not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Built on first use only. SYNCHRONIZED makes concurrent first calls share a single client.
     * Interceptors run in the order added: the fallback-host interceptor comes before the
     * device-headers one. Proxy.NO_PROXY makes OkHttp ignore system proxy settings while
     * ProxyBypass is enabled.
     */
    private val lazyClient: Lazy<OkHttpClient> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val start = SystemClock.uptimeMillis()
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(
                FallbackHostInterceptor(
                    primaryBase = AppConfig.apiBase(),
                    fallbackBase = AppConfig.apiFallback(),
                ),
            )
            .addInterceptor(
                DeviceHeadersInterceptor(
                    context = appContext,
                    identityManager = identityManager,
                ),
            )
            .apply { if (ProxyBypass.isEnabled()) proxy(Proxy.NO_PROXY) }
            .build()
            .also { logInfo("boot") { "okhttp client ${SystemClock.uptimeMillis() - start}ms" } }
    }
    /**
     * Trimming the trailing slash keeps the "/api/..." paths below from producing a double slash.
     * For example, a base ending in "/" loses that slash before the path is appended.
     */
    private val baseUrl = AppConfig.apiBase().trimEnd('/')

    // 日志开启时输出 info 日志；tag 为空时使用默认 tag，消息求值失败时输出失败原因
    private inline fun logInfo(tag: String, message: () -> String) {
        // Returns before the lambda is evaluated, so building the message costs nothing when
        // verbose logging is off; being inline, no lambda object is allocated either.
        if (!AppLogger.isLoggable(Log.VERBOSE)) return
        val logTag = tag.ifBlank { "NimbusShop" }
        // A message lambda that throws is turned into a placeholder text, so logging can never
        // break a request.
        val text = runCatching { message() }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
        Log.i(logTag, text, null)
    }

    // ── 通用 GET ──

    private fun requestJson(url: String): JSONObject {
        // 网络不可达直接抛异常
        if (!NetworkStatus.isConnected(appContext)) {
            // Checked before any request is built, so offline failures surface as the same
            // exception type OkHttp raises when a host cannot be resolved.
            throw UnknownHostException("网络未连接")
        }
        val reqStart = SystemClock.elapsedRealtime()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        // use closes the response even if parsing throws. Parsing happens before the log line, so
        // a parse exception skips the timing log. The return inside use leaves requestJson only
        // after the response is closed.
        getHttpClient().newCall(request).execute().use { response ->
            val parsed = ApiResponseParser.parse(response)
            // encodedPath excludes the query, so logged lines omit category, keyword and version
            // values.
            val path = request.url.encodedPath
            logInfo("home-load") { "GET $path ${SystemClock.elapsedRealtime() - reqStart}ms code=${response.code}" }
            return parsed
        }
    }

    /**
     * Every request goes through lazyClient.value, so whichever call comes first pays the build
     * cost.
     */
    private fun getHttpClient(): OkHttpClient = lazyClient.value

    // null 或越界时返回空串
    private fun JSONArray.optStringAt(index: Int): String =
        if (index in 0 until length() && !isNull(index)) opt(index)?.let { it as? String ?: it.toString() } ?: "" else ""

    /**
     * Gives "" for a missing key or a JSON null. Non-string values are stringified, e.g. a numeric
     * 12345 becomes "12345".
     */
    private fun JSONObject.optStringField(key: String): String =
        if (has(key) && !isNull(key)) opt(key)?.let { it as? String ?: it.toString() } ?: "" else ""

    /**
     * Never returns null: missing text fields become "", missing numbers become 0, and score
     * becomes 5.
     */
    private fun parseApp(json: JSONObject): StoreApp {
        val screenshots = mutableListOf<String>()
        val shotsArr = json.optJSONArray("screenshots")
        // Screenshots may arrive in three forms: a real JSON array, a string holding a JSON array,
        // or a delimited string.
        if (shotsArr != null) {
            for (i in 0 until shotsArr.length()) {
                val u = shotsArr.optStringAt(i).trim()
                if (u.isNotEmpty()) screenshots += u
            }
        } else {
            // The literal text "null" is treated like an absent value.
            val s = json.optStringField("screenshots").trim()
            if (s.startsWith("[")) {
                // A bracketed string that is not valid JSON makes JSONArray throw before anything
                // is added, so screenshots stays empty.
                runCatching {
                    val arr = JSONArray(s)
                    for (i in 0 until arr.length()) {
                        val u = arr.optStringAt(i).trim()
                        if (u.isNotEmpty()) screenshots += u
                    }
                }
            } else if (s.isNotEmpty() && s != "null") {
                // Splits on comma, semicolon or newline, then strips surrounding quotes, e.g.
                // "'a.png', \"b.png\"" yields a.png and b.png.
                screenshots += s.split(',', ';', '\n').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
            }
        }
        val tags = mutableListOf<String>()
        val tagsArr = json.optJSONArray("tags")
        if (tagsArr != null) {
            for (i in 0 until tagsArr.length()) {
                val t = tagsArr.optStringAt(i).trim()
                if (t.isNotEmpty()) tags += t
            }
        } else {
            val s = json.optStringField("tags").trim()
            if (s.isNotEmpty() && s != "null") {
                // Tags split on comma, semicolon or the ideographic comma. Unlike screenshots,
                // there is no JSON-array-in-a-string form.
                tags += s.split(',', ';', '、').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
            }
        }
        // 下载量字段兼容多种命名，依次回退
        val downloadCount = json.optStringField("downloadCount")
            .ifBlank { json.optStringField("download_count") }
            .ifBlank { json.optStringField("downloads") }
            .ifBlank { json.optStringField("downloadCountText") }
            .ifBlank { json.optStringField("download_text") }
        // optLong and optInt return 0 when the key is missing or not numeric. optDouble falls back
        // to 5.0, so an absent score shows as 5.
        return StoreApp(
            id = json.optStringField("id"),
            name = json.optStringField("name"),
            packageName = json.optStringField("packageName"),
            slogan = json.optStringField("slogan"),
            // description 优先，缺失时退回 slogan
            description = json.optStringField("description").ifBlank { json.optStringField("slogan") },
            version = json.optStringField("version"),
            versionCode = runCatching { json.optLong("versionCode") }.getOrDefault(0L),
            sizeBytes = runCatching { json.optLong("size") }.getOrDefault(0L),
            md5 = json.optStringField("md5"),
            downloadUrl = json.optStringField("downloadUrl"),
            iconUrl = json.optStringField("iconUrl"),
            coverUrl = json.optStringField("coverUrl"),
            keywords = json.optStringField("keywords"),
            score = runCatching { json.optDouble("score", 5.0).toFloat() }.getOrDefault(5f),
            category = json.optStringField("category"),
            screenshots = screenshots,
            updatedAt = json.optStringField("updatedAt"),
            rank = runCatching { json.optInt("rank") }.getOrDefault(0),
            tags = tags,
            downloadCount = downloadCount,
        )
    }

    /**
     * 解析应用对象数组；单个条目解析失败时跳过。
     */
    private fun parseApps(json: JSONArray?): List<StoreApp> {
        // A missing array gives an empty list rather than an error.
        if (json == null) return emptyList()
        val result = ArrayList<StoreApp>(json.length())
        for (i in 0 until json.length()) {
            // Entries that are not objects are skipped through optJSONObject returning null, in
            // addition to entries whose parsing throws.
            json.optJSONObject(i)?.let { runCatching { parseApp(it) }.getOrNull() }?.let { result += it }
        }
        return result
    }

    /**
     * Accepts string or numeric versions. "12" and 12 both give 12. "v2" fails toLongOrNull and
     * optLong then yields 0. A numeric 1.5 becomes "1.5", which fails toLongOrNull, and optLong
     * then gives 1.
     */
    private fun parseVersion(json: JSONObject): Long =
        json.optStringField("version").toLongOrNull() ?: runCatching { json.optLong("version", 0L) }.getOrDefault(0L)

    /**
     * Example: base ".../apps?category=x" with version 7 and resign true gives
     * "...?category=x&version=7&resign=1"; with version 0 it gives "...?category=x&resign=1".
     */
    private fun buildUrl(base: String, version: Long, resign: Boolean): String {
        val withVersion = appendVersion(base, version)
        if (!resign) return withVersion
        val sep = if (withVersion.contains("?")) "&" else "?"
        return "${withVersion}${sep}resign=1"
    }

    /**
     * A version of 0 or below is omitted, so the default argument asks for full data.
     */
    private fun appendVersion(base: String, version: Long): String =
        if (version <= 0L) base else "$base${if (base.contains("?")) "&" else "?"}version=$version"

    // ── 升级检查：返回升级元数据（hasUpgrade, versionCode, apkUrl 等） ──

    internal fun checkUpgrade(): AppUpgradeInfo {
        // Called before requestJson in every endpoint method here, so the interception check
        // always precedes the network call.
        ProxyDetector.enforceNoInterception(appContext)
        val json = requestJson("${baseUrl}/api/v1/client/upgrade/check?app_id=xile-market")
        // 无升级时只返回 hasUpgrade=false
        if (!json.optBoolean("hasUpgrade", false)) return AppUpgradeInfo(hasUpgrade = false)
        // optString gives "" when apkUrl is absent, which the isNotBlank check below leaves alone.
        var apkUrl = json.optString("apkUrl")
        // 相对路径：以 / 开头则拼接 baseUrl，否则保持原样
        if (apkUrl.isNotBlank() && apkUrl.startsWith("/")) {
            // E.g. "/files/a.apk" becomes baseUrl plus "/files/a.apk". Absolute URLs pass through
            // unchanged.
            apkUrl = "${baseUrl}$apkUrl"
        }
        return AppUpgradeInfo(
            hasUpgrade = true,
            versionCode = json.optLong("versionCode"),
            versionName = json.optString("versionName"),
            title = json.optString("title"),
            description = json.optString("description"),
            forceUpdate = json.optBoolean("forceUpdate", false),
            // 兼容两种字段名：allowAutoUpgrade 与 allow_auto_upgrade
            allowAutoUpgrade = when {
                // has() separates "absent" from "false". optBoolean also accepts the strings
                // "true" and "false"; any other present value falls back to true.
                json.has("allowAutoUpgrade") -> json.optBoolean("allowAutoUpgrade", true)
                json.has("allow_auto_upgrade") -> json.optBoolean("allow_auto_upgrade", true)
                else -> true  // 默认允许自动升级
            },
            upgradeType = json.optString("upgradeType").ifBlank { json.optString("upgrade_type") },
            apkUrl = apkUrl,
            apkSize = json.optLong("apkSize"),
            apkMd5 = json.optString("apkMd5"),
            apkSha256 = json.optString("apkSha256"),
            minVersionCode = json.optLong("minVersionCode"),
        )
    }

    /**
     * The categories, app-list, recommend, ops and ranking methods share one protocol: version and
     * resign go into the query, and the server either answers notModified or returns full data
     * with its current version.
     */
    internal fun fetchCategories(version: Long = 0L, resign: Boolean = false): StorePayload<List<StoreTab>> {
        ProxyDetector.enforceNoInterception(appContext)
        val url = buildUrl("${baseUrl}/api/v1/client/store/categories", version, resign)
        val json = requestJson(url)
        // Read before the notModified check, so the server version is returned in both cases.
        val serverVersion = parseVersion(json)
        if (json.optBoolean("notModified")) {
            return StorePayload(notModified = true, version = serverVersion, value = emptyList())
        }
        val categories = json.optJSONArray("categories") ?: JSONArray()
        val list = mutableListOf<StoreTab>()
        for (i in 0 until categories.length()) {
            val category = categories.optJSONObject(i) ?: continue
            val code = category.optString("code").trim()
            // Categories without a code are dropped. The code then stands in for a blank id or
            // name.
            if (code.isEmpty()) continue
            // sortOrder defaults to the entry's position i. showIcon is true only when the key is
            // absent; a present value is used as given.
            list += StoreTab(
                id = category.optString("id").ifBlank { code },
                code = code,
                name = category.optString("name").ifBlank { code },
                sortOrder = category.optInt("sortOrder", i),
                layout = toCardLayout(category.optString("layout"), code, i),
                showIcon = if (category.has("showIcon")) category.optBoolean("showIcon") else true,
            )
        }
        return StorePayload(notModified = false, version = serverVersion, value = list)
    }

    internal fun fetchAppsByCategory(category: String, version: Long = 0L, resign: Boolean = false): StorePayload<List<StoreApp>> {
        ProxyDetector.enforceNoInterception(appContext)
        // URLEncoder form-encodes, so spaces become '+' and non-ASCII text becomes UTF-8 percent
        // escapes.
        val cat = URLEncoder.encode(category, "UTF-8")
        val url = buildUrl("${baseUrl}/api/v1/client/store/apps?category=$cat", version, resign)
        val json = requestJson(url)
        val serverVersion = parseVersion(json)
        if (json.optBoolean("notModified")) {
            return StorePayload(notModified = true, version = serverVersion, value = emptyList())
        }
        return StorePayload(notModified = false, version = serverVersion, value = parseApps(json.optJSONArray("apps")))
    }

    /**
     * Same reply shape as fetchAppsByCategory, but without a category parameter.
     */
    internal fun fetchRecommended(version: Long = 0L, resign: Boolean = false): StorePayload<List<StoreApp>> {
        ProxyDetector.enforceNoInterception(appContext)
        val url = buildUrl("${baseUrl}/api/v1/client/store/recommend", version, resign)
        val json = requestJson(url)
        val serverVersion = parseVersion(json)
        if (json.optBoolean("notModified")) {
            return StorePayload(notModified = true, version = serverVersion, value = emptyList())
        }
        return StorePayload(notModified = false, version = serverVersion, value = parseApps(json.optJSONArray("apps")))
    }

    internal fun fetchOperations(category: String, version: Long = 0L, resign: Boolean = false): StorePayload<OpsPage> {
        ProxyDetector.enforceNoInterception(appContext)
        val cat = URLEncoder.encode(category, "UTF-8")
        val url = buildUrl("${baseUrl}/api/v1/client/store/ops?category=$cat", version, resign)
        val json = requestJson(url)
        val serverVersion = parseVersion(json)
        if (json.optBoolean("notModified")) {
            // The not-modified result carries an empty OpsPage rather than an empty list.
            return StorePayload(notModified = true, version = serverVersion, value = OpsPage())
        }
        val rows = json.optJSONArray("rows") ?: JSONArray()
        val list = mutableListOf<OpsRow>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Default ids use the row's position, counting skipped non-object rows. For example, a
            // third row without an id becomes "ops_2".
            list += OpsRow(
                id = row.optString("id").ifBlank { "ops_$i" },
                title = row.optString("title"),
                style = row.optString("style").ifBlank { "landscape" },
                direction = row.optString("direction").ifBlank { "horizontal" },
                showIcon = if (row.has("showIcon")) row.optBoolean("showIcon") else true,
                clickAction = row.optString("clickAction").ifBlank { "detail" },
                apps = parseApps(row.optJSONArray("apps")),
                // showTitle：缺失时默认 true
                showTitle = if (row.has("showTitle")) row.optBoolean("showTitle") else true,
            )
        }
        return StorePayload(notModified = false, version = serverVersion, value = OpsPage(list))
    }

    internal fun fetchRanking(category: String, version: Long = 0L, resign: Boolean = false): StorePayload<RankingPage> {
        ProxyDetector.enforceNoInterception(appContext)
        val cat = URLEncoder.encode(category, "UTF-8")
        val url = buildUrl("${baseUrl}/api/v1/client/store/ranking?category=$cat", version, resign)
        val json = requestJson(url)
        val serverVersion = parseVersion(json)
        if (json.optBoolean("notModified")) {
            return StorePayload(notModified = true, version = serverVersion, value = RankingPage())
        }
        val rows = json.optJSONArray("rows") ?: JSONArray()
        val list = mutableListOf<RankingColumn>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Unnamed rows get a "row_" id from their position and a default title. A missing apps
            // array gives an empty column.
            list += RankingColumn(
                id = row.optString("id").ifBlank { "row_$i" },
                title = row.optString("title").ifBlank { "排行榜" },
                apps = parseApps(row.optJSONArray("apps")),
            )
        }
        return StorePayload(notModified = false, version = serverVersion, value = RankingPage(list))
    }

    /**
     * Hands out the same shared client, so other users get its timeouts, interceptors and proxy
     * setting.
     */
    fun okHttpClient(): OkHttpClient = getHttpClient()

    // ── 联系主页配置（/api/v1/client/store/contact）──
    // 服务端字段：
    //   title / qr_url / qr_hint / status(1=在线/0=离线) / placeholder_title / placeholder_hint
    internal fun fetchContact(): StoreContactConfig {
        ProxyDetector.enforceNoInterception(appContext)
        val json = requestJson("${baseUrl}/api/v1/client/store/contact")
        // Unlike the versioned endpoints, this one has no version or notModified handling; each
        // missing text field falls back to a built-in default.
        val title = json.optString("title").ifBlank { "联系我们" }
        val qrUrl = json.optString("qr_url").ifBlank { "https://store.example/contact/" }
        val qrHint = json.optString("qr_hint").ifBlank { "请使用微信扫一扫\n联系客服获取官方支持" }
        // status: 1=在线 / 0=离线
        val status = json.optInt("status", 1)
        val placeholderTitle = json.optString("placeholder_title").ifBlank { "微信公众号二维码" }
        val placeholderHint = json.optString("placeholder_hint").ifBlank { "配置中 · 敬请期待" }
        val contactKey = json.optString("contact_key").ifBlank { "official_account" }
        val name = json.optString("name").ifBlank { "官方微信公众号" }
        // subtitle / description 无兜底，缺失时为空字符串
        val subtitle = json.optString("subtitle")
        val description = json.optString("description")
        // is_online 缺失时根据 status 推算
        val isOnline = if (json.has("is_online")) json.optBoolean("is_online") else status == 1
        // Because qrUrl always has a non-blank fallback, hasQr comes out true whenever has_qr is
        // absent.
        val hasQr = if (json.has("has_qr")) json.optBoolean("has_qr") else qrUrl.isNotBlank()
        return StoreContactConfig(
            contactKey = contactKey,
            name = name,
            title = title,
            subtitle = subtitle,
            description = description,
            qrUrl = qrUrl,
            qrHint = qrHint,
            placeholderTitle = placeholderTitle,
            placeholderHint = placeholderHint,
            status = status,
            isOnline = isOnline,
            hasQr = hasQr,
        )
    }

    /**
     * 按关键词搜索应用。
     */
    fun searchApps(keyword: String): List<StoreApp> {
        // No version or notModified handling. A reply without an apps array yields an empty list.
        ProxyDetector.enforceNoInterception(appContext)
        val kw = URLEncoder.encode(keyword, "UTF-8")
        val url = "${baseUrl}/api/v1/client/store/search?keyword=$kw"
        val json = requestJson(url)
        return parseApps(json.optJSONArray("apps"))
    }

    /**
     * 应用详情（含截图）。
     * 协议：GET /api/v1/client/store/apps/{id}
     * 返回：{ app, related }
     */
    fun fetchApp(id: String): StoreApp? {
        ProxyDetector.enforceNoInterception(appContext)
        val enc = URLEncoder.encode(id, "UTF-8")
        val json = requestJson("${baseUrl}/api/v1/client/store/apps/$enc")
        // A reply without an app object returns null instead of throwing.
        val appJson = json.optJSONObject("app") ?: return null
        // Called directly, unlike in parseApps, so an exception here propagates to the caller.
        val base = parseApp(appJson)
        // related 字段存在时解析相关应用并置 relatedReady=true；缺失时返回原始 base
        return if (json.has("related")) {
            // A related key that is present but not an array makes parseApps return an empty list,
            // yet relatedReady is still set to true.
            base.copy(
                relatedApps = parseApps(json.optJSONArray("related")),
                relatedReady = true,
            )
        } else {
            base
        }
    }
}
