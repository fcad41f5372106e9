/*
 * Keeps an in-memory, disk-backed copy of the store's tabs, per-category app lists, operation
 * pages, rankings and recommendations, and answers load calls cache-first. A cached value is
 * delivered at once, then a background request asks the server only for changes newer than the
 * stored version. Each kind of data goes through a public load method, then a private refresh
 * guarded by an in-flight key, and on success into the concurrent maps, the search index and disk.
 * A lock-guarded one-time hydration fills the maps from disk before category reads. All index
 * removals go through updateIndex, so apps still listed elsewhere stay searchable.
 */
package app.cache

import android.os.SystemClock
import android.util.Log
import app.api.toUserMessage
import app.download.StoreApiClient
import app.log.AppLogger
import app.search.AppSearchIndex
import app.search.PinyinUtils
import app.store2.OpsPage
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreTab
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用市场数据仓库：
 * - [StoreApiClient] 请求网络；[AppLogger] 记录耗时与失败。
 * - [HomeCache] 落盘 Tabs、分类列表、运营与榜单页，先回调缓存再后台刷新。
 * - 进入市场即预热拼音与磁盘缓存。
 * - Tabs / 分类 / 运营 / 榜单按 `since` 版本增量刷新，未变时不回调。
 */
class StoreRepository(
    private val api: StoreApiClient,
    cacheDir: File?,
) {

    /**
     * Set only at the end of ensureInitialized, inside its lock; volatile so the unlocked first
     * check sees a write made by another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * Always replaced whole, never changed in place; an empty list means not yet known and lets
     * restoreTabsFromDisk read the disk.
     */
    @Volatile
    private var tabs: List<StoreTab> = emptyList()

    /**
     * Last server version for tabs; 0 means unknown, which makes the next request send since=0, a
     * full fetch.
     */
    @Volatile
    private var tabsVersion: Long = 0L

    /**
     * May hold an ALL entry if one is loaded through loadCategoryApps; it stays in memory but is
     * left out of disk snapshots.
     */
    private val appsByCategory = ConcurrentHashMap<String, List<StoreApp>>()
    /**
     * Used as since on the next refresh; only positive versions are stored, so a missing key means
     * a full fetch.
     */
    private val appsVersions = ConcurrentHashMap<String, Long>()
    /**
     * Filled from the network or lazily from disk in loadOperations; the version map below follows
     * the same positive-only rule.
     */
    private val opsByCategory = ConcurrentHashMap<String, OpsPage>()
    private val opsVersions = ConcurrentHashMap<String, Long>()
    /**
     * Ranking pages and versions, kept the same way as operation pages.
     */
    private val rankByCategory = ConcurrentHashMap<String, RankingPage>()
    private val rankVersions = ConcurrentHashMap<String, Long>()
    /**
     * Null when no cache directory is given; every disk step is then skipped through safe calls
     * and only memory and network are used.
     */
    private val localCache: HomeCache? = cacheDir?.let(::HomeCache)
    /**
     * Four daemon threads run fetches, disk hydration and persistence, so different keys can
     * refresh at once while the in-flight set stops duplicates of one key.
     */
    private val ioExecutor: ExecutorService = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "xile-appstore-io").apply { isDaemon = true }
    }
    /**
     * One thread serialises remote searches, the index build after hydration and pinyin warm-up,
     * so those jobs run in submission order.
     */
    private val searchExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "xile-appstore-search").apply {
            isDaemon = true
            // NORM_PRIORITY is 5, so this yields 4; the lower bound only applies if the result
            // fell under MIN_PRIORITY.
            priority = (Thread.NORM_PRIORITY - 1).coerceAtLeast(Thread.MIN_PRIORITY)
        }
    }
    /**
     * Receives setApps for full rebuilds, updateApps after refreshes and removeByIds from
     * updateIndex.
     */
    private val searchIndex = AppSearchIndex()
    /**
     * Lets only one preload start; reset to false on failure so a later call can retry.
     */
    private val allAppsPreloaded = AtomicBoolean(false)
    /**
     * Full ALL list from the preload; when present, searchLocal indexes it instead of the union of
     * known apps.
     */
    @Volatile private var cachedAllApps: List<StoreApp>? = null
    /**
     * Holds keys such as tabs, apps:<category>, ops:<category> and rank:<category>; a present key
     * means that request is running.
     */
    private val inFlight: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * True while a persist task is queued or waiting out its delay, collapsing bursts of
     * schedulePersist calls into one write.
     */
    private val persistQueued = AtomicBoolean(false)
    /**
     * Held only in persistInternal, around its pair of disk writes.
     */
    private val persistLock = Any()

    /**
     * The constructor only submits work; a later caller of ensureInitialized blocks on the same
     * lock until this run finishes.
     */
    init {
        // 磁盘读取与拼音预热都放到后台线程，不在构造函数里做。
        searchExecutor.execute { warmPinyin() }
        ioExecutor.execute { ensureInitialized() }
    }

    // ================================================================
    // Tabs
    // ================================================================

    fun loadTabs(
        forceRefresh: Boolean = false,
        refresh: Boolean = false,
        callback: (Result<List<StoreTab>>) -> Unit,
    ) {
        // The callback may fire twice: first with cached tabs, later with server tabs if they
        // differ or forceRefresh is set.
        ioExecutor.execute { loadTabsInternal(callback, forceRefresh, refresh) }
    }

    private fun loadTabsInternal(
        callback: (Result<List<StoreTab>>) -> Unit,
        forceRefresh: Boolean,
        refresh: Boolean,
    ) {
        restoreTabsFromDisk()
        val cached = tabs
        if (cached.isNotEmpty()) {
            callback.invoke(Result.success(cached))
            // With a cache present the caller's flags pass through, so a forced load delivers the
            // cached list and then the server list.
            refreshTabsInternal(cached, forceRefresh, refresh, callback)
            return
        }
        // Nothing cached: force since=0 and keep cached null so a failure reaches the callback.
        refreshTabsInternal(null, forceRefresh = true, refresh = refresh, callback = callback)
    }

    private fun refreshTabsInternal(
        cached: List<StoreTab>?,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<List<StoreTab>>) -> Unit,
    ) {
        // If another task holds the key, a caller with nothing cached waits for it to finish and
        // then makes its own request; a caller that has data returns without calling back.
        if (!claimInFlight("tabs", wait = cached == null)) return
        try {
            val started = System.currentTimeMillis()
            // Example: tabsVersion 17 without force sends since=17, and the server may answer
            // notModified.
            val since = if (forceRefresh) 0L else tabsVersion
            val result = runCatching { api.fetchCategories(since, refresh) }
            result.onFailure { error ->
                AppLogger.error("StoreRepository", "loadTabs failed", error)
                // Failure is reported only when nothing was cached; otherwise the caller already
                // has data and the error is just logged.
                if (cached == null) callback.invoke(Result.failure(error))
            }.onSuccess { payload ->
                if (payload.notModified) {
                    AppLogger.info("StoreRepository", "loadTabs notModified v=${payload.version}")
                    // onSuccess is inline, so this return leaves refreshTabsInternal itself;
                    // finally still releases the key and no callback fires.
                    return
                }
                val next = payload.value
                AppLogger.info(
                    "StoreRepository",
                    "loadTabs count=${next.size} v=${payload.version} took=${System.currentTimeMillis() - started}ms",
                )
                // A version of 0 keeps the old one, so the next request still sends the last known
                // version.
                if (payload.version > 0L) tabsVersion = payload.version
                tabs = next
                schedulePersist()
                // List equality decides; an unchanged list already sent from cache is not
                // delivered again.
                if (forceRefresh || cached == null || cached != next) {
                    callback.invoke(Result.success(next))
                }
            }
        } finally {
            releaseInFlight("tabs")
        }
    }

    fun getTabs(): List<StoreTab> {
        // May read the disk on the calling thread if tabs are not loaded yet.
        restoreTabsFromDisk()
        return tabs
    }

    // ================================================================
    // Apps
    // ================================================================

    fun loadCategoryApps(
        category: String,
        forceRefresh: Boolean = false,
        refresh: Boolean = false,
        callback: (Result<List<StoreApp>>) -> Unit,
    ) {
        ioExecutor.execute { loadCategoryAppsInternal(category, callback, forceRefresh, refresh) }
    }

    private fun loadCategoryAppsInternal(
        category: String,
        callback: (Result<List<StoreApp>>) -> Unit,
        forceRefresh: Boolean,
        refresh: Boolean,
    ) {
        // Blocks until disk hydration is done, so the lookup below sees persisted lists.
        ensureInitialized()
        val cached = appsByCategory[category]
        if (!forceRefresh && cached != null) {
            callback.invoke(Result.success(cached))
            // The background check always sends refresh=false here; the caller's refresh is
            // forwarded only on the forced path below.
            refreshCategoryAppsInternal(category, cached, forceRefresh = false, refresh = false, callback = callback)
            return
        }
        // Reached when forced or uncached; any old list is still passed so updateIndex can purge
        // ids that vanished.
        refreshCategoryAppsInternal(category, cached, forceRefresh = true, refresh = refresh, callback = callback)
    }

    /**
     * [forceRefresh]=true：忽略本地版本号（`since`=0），且总是回调结果。
     * [refresh]：原样传给接口。
     */
    private fun refreshCategoryAppsInternal(
        category: String,
        cached: List<StoreApp>?,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<List<StoreApp>>) -> Unit,
    ) {
        val flightKey = "apps:$category"
        if (!claimInFlight(flightKey, wait = cached == null)) return
        try {
            val started = System.currentTimeMillis()
            // Example: appsVersions holds 42 for a category, giving since=42; no entry gives 0.
            val since = if (forceRefresh) 0L else appsVersions[category] ?: 0L
            val result = runCatching { api.fetchAppsByCategory(category, since, resign = refresh) }
            result.onFailure { error ->
                AppLogger.error("StoreRepository", "loadApps $category failed", error)
                if (cached == null) callback.invoke(Result.failure(error))
            }.onSuccess { payload ->
                if (payload.notModified) {
                    AppLogger.info(
                        "StoreRepository",
                        "loadApps $category notModified v=${payload.version}",
                    )
                    return
                }
                val next = payload.value
                AppLogger.info(
                    "StoreRepository",
                    "loadApps $category count=${next.size} v=${payload.version} " +
                        "took=${System.currentTimeMillis() - started}ms",
                )
                if (payload.version > 0L) appsVersions[category] = payload.version
                // Stored before updateIndex so allKnownApps inside it already sees the new list.
                appsByCategory[category] = next
                updateIndex(cached, next)
                // Indexing errors are caught and logged, so the callback below still runs.
                runCatching { searchIndex.updateApps(next) }.onFailure { error ->
                    AppLogger.error("StoreRepository", "index apps $category failed", error)
                }
                // ALL lists are never written to disk, so no persist is scheduled for them.
                if (!category.equals("ALL", ignoreCase = true)) {
                    schedulePersist()
                }
                // A forced refresh always delivers; otherwise only when sameItemList reports a
                // change.
                if (forceRefresh || !ConfigDiff.sameItemList(cached, next)) {
                    callback.invoke(Result.success(next))
                }
            }
        } finally {
            releaseInFlight(flightKey)
        }
    }

    /** 应用详情；默认缓存优先（缓存中截图多于一张时直接返回）。 */
    fun loadApp(id: String, forceRefresh: Boolean = false, callback: (Result<StoreApp>) -> Unit) {
        // Runs on the caller's thread and scans every category list; the first app with a matching
        // id wins.
        val cached = appsByCategory.values.flatten()
            .firstOrNull { it.id == id }
        // More than one screenshot counts as a full record; with fewer the server is asked even if
        // a summary is cached.
        if (!forceRefresh && cached != null && cached.screenshots.size > 1) {
            callback.invoke(Result.success(cached))
            return
        }
        ioExecutor.execute {
            val result = runCatching {
                // A null answer becomes an IllegalStateException through error(), so the callback
                // gets a failure, not a null app.
                api.fetchApp(id) ?: error("应用不存在")
            }
            result.onFailure { error -> AppLogger.error("StoreRepository", "loadApp $id failed", error) }
            // The fetched app goes to the callback only and is not stored in any map.
            callback.invoke(result)
        }
    }

    // ================================================================
    // Operations / Rankings / Recommended
    // ================================================================

    fun loadOperations(
        category: String,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<OpsPage>) -> Unit,
    ) {
        ioExecutor.execute {
            // Memory first, then disk; a disk hit is copied into memory and its version added with
            // putIfAbsent, keeping any version already in memory.
            val cached = opsByCategory[category]
                ?: localCache?.loadPage(category)?.also { page ->
                    opsByCategory[category] = page
                    (localCache?.pageVersion(category) ?: 0L).takeIf { it > 0L }?.let { version ->
                        opsVersions.putIfAbsent(category, version)
                    }
                }
            if (cached != null) {
                callback.invoke(Result.success(cached))
                refreshOperations(category, cached, forceRefresh, refresh, callback)
            } else {
                // No page anywhere: full fetch, and failures reach the callback.
                refreshOperations(category, null, forceRefresh = true, refresh = refresh, callback = callback)
            }
        }
    }

    private fun refreshOperations(
        category: String,
        cached: OpsPage?,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<OpsPage>) -> Unit,
    ) {
        val flightKey = "ops:$category"
        if (!claimInFlight(flightKey, wait = cached == null)) return
        try {
            val started = System.currentTimeMillis()
            val since = if (forceRefresh) 0L else opsVersions[category] ?: 0L
            val result = runCatching { api.fetchOperations(category, since, refresh) }
            result.onFailure { error ->
                AppLogger.error("StoreRepository", "loadOps $category failed", error)
                if (cached == null) callback.invoke(Result.failure(error))
            }.onSuccess { payload ->
                if (payload.notModified) {
                    AppLogger.info("StoreRepository", "loadOps $category notModified v=${payload.version}")
                    return
                }
                val next = payload.value
                AppLogger.info(
                    "StoreRepository",
                    "loadOps $category rows=${next.rows.size} v=${payload.version} " +
                        "took=${System.currentTimeMillis() - started}ms",
                )
                if (payload.version > 0L) opsVersions[category] = payload.version
                // Old apps are flattened before the map is overwritten so updateIndex can find ids
                // that disappeared.
                val oldApps = cached?.rows?.flatMap { it.apps }
                opsByCategory[category] = next
                val nextApps = next.rows.flatMap { it.apps }
                updateIndex(oldApps, nextApps)
                // Called even when the new page has no apps, unlike the ranking path.
                searchIndex.updateApps(nextApps)
                // Each page is written at once with its version, unlike tabs and lists, which go
                // through schedulePersist.
                localCache?.savePage(category, next, payload.version)
                // Forced refreshes always deliver; otherwise sameGroupList must report a change.
                if (forceRefresh || !ConfigDiff.sameGroupList(cached, next)) {
                    callback.invoke(Result.success(next))
                }
            }
        } finally {
            releaseInFlight(flightKey)
        }
    }

    fun loadRankings(
        category: String,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<RankingPage>) -> Unit,
    ) {
        ioExecutor.execute {
            // Same memory-then-disk lookup as loadOperations, for ranking pages and their
            // versions.
            val cached = rankByCategory[category]
                ?: localCache?.loadRanking(category)?.also { page ->
                    rankByCategory[category] = page
                    (localCache?.rankingVersion(category) ?: 0L).takeIf { it > 0L }?.let { version ->
                        rankVersions.putIfAbsent(category, version)
                    }
                }
            if (cached != null) {
                callback.invoke(Result.success(cached))
                refreshRankings(category, cached, forceRefresh, refresh, callback)
            } else {
                refreshRankings(category, null, forceRefresh = true, refresh = refresh, callback = callback)
            }
        }
    }

    private fun refreshRankings(
        category: String,
        cached: RankingPage?,
        forceRefresh: Boolean,
        refresh: Boolean,
        callback: (Result<RankingPage>) -> Unit,
    ) {
        val flightKey = "rank:$category"
        if (!claimInFlight(flightKey, wait = cached == null)) return
        try {
            val started = System.currentTimeMillis()
            val since = if (forceRefresh) 0L else rankVersions[category] ?: 0L
            val result = runCatching { api.fetchRanking(category, since, refresh) }
            result.onFailure { error ->
                AppLogger.error("StoreRepository", "loadRanking $category failed", error)
                if (cached == null) callback.invoke(Result.failure(error))
            }.onSuccess { payload ->
                if (payload.notModified) {
                    AppLogger.info("StoreRepository", "loadRanking $category notModified v=${payload.version}")
                    return
                }
                val next = payload.value
                AppLogger.info(
                    "StoreRepository",
                    "loadRanking $category columns=${next.columns.size} v=${payload.version} " +
                        "took=${System.currentTimeMillis() - started}ms",
                )
                if (payload.version > 0L) rankVersions[category] = payload.version
                // Ranking apps come from columns rather than rows; the remaining steps match
                // refreshOperations.
                val oldApps = cached?.columns?.flatMap { it.apps }
                rankByCategory[category] = next
                val nextApps = next.columns.flatMap { it.apps }
                updateIndex(oldApps, nextApps)
                if (nextApps.isNotEmpty()) searchIndex.updateApps(nextApps)
                localCache?.saveRanking(category, next, payload.version)
                if (forceRefresh || !ConfigDiff.sameSectionList(cached, next)) {
                    callback.invoke(Result.success(next))
                }
            }
        } finally {
            releaseInFlight(flightKey)
        }
    }

    fun loadRecommended(forceRefresh: Boolean, callback: (Result<List<StoreApp>>) -> Unit) {
        // Served synchronously on the caller's thread when a list is in memory and no force is
        // asked.
        if (!forceRefresh && cachedRecommended.isNotEmpty()) {
            callback.invoke(Result.success(cachedRecommended))
            return
        }
        ioExecutor.execute { refreshRecommended(callback, forceRefresh) }
    }

    private fun refreshRecommended(
        callback: (Result<List<StoreApp>>) -> Unit,
        forceRefresh: Boolean,
    ) {
        // Example: recommendedVersion 9 sends since=9; a forced call sends 0.
        val result = runCatching {
            api.fetchRecommended(
                version = if (forceRefresh) 0L else recommendedVersion,
            )
        }
        result.onFailure { error ->
            AppLogger.error("StoreRepository", "recommend failed", error)
            // Unlike the other refreshes, failure always reaches the callback, even when a cached
            // list exists.
            callback.invoke(Result.failure(error))
        }.onSuccess { payload ->
            if (!payload.notModified) {
                if (payload.version > 0L) recommendedVersion = payload.version
                cachedRecommended = payload.value
                searchIndex.updateApps(payload.value)
            }
            // The callback always fires on success, with the cached list when the server answers
            // notModified.
            callback.invoke(
                Result.success(if (payload.notModified) cachedRecommended else payload.value),
            )
        }
    }

    // ================================================================
    // Warmup & Preload
    // ================================================================

    fun preloadAllApps() {
        if (!allAppsPreloaded.compareAndSet(false, true)) return
        ioExecutor.execute {
            // 让 PinyinUtils 在后台先准备好，之后用户点搜索框时已经 Ready。
            warmPinyin()
            // 先用已知 App 建索引，再拉 ALL 全量列表。
            val seeds = allKnownApps()
            // Seeding first lets local search use cached lists while the full fetch runs.
            if (seeds.isNotEmpty()) searchIndex.setApps(seeds)

            val started = System.currentTimeMillis()
            runCatching {
                // The ALL list goes into cachedAllApps and the index, not into appsByCategory, so
                // it is never persisted.
                val all = api.fetchAppsByCategory("ALL").value
                // An empty answer leaves the earlier index and cachedAllApps untouched.
                if (all.isNotEmpty()) {
                    cachedAllApps = all
                    searchIndex.setApps(all)
                }
                AppLogger.info(
                    "StoreRepository",
                    "preload ALL count=${all.size} took=${System.currentTimeMillis() - started}ms",
                )
            }.onFailure { error ->
                // 失败后允许下次再预加载。
                allAppsPreloaded.set(false)
                AppLogger.warn("StoreRepository", "preloadAllAppsForSearch failed: ${error.message}")
            }
        }
    }

    // ================================================================
    // Search
    // ================================================================

    fun searchLocal(keyword: String): List<StoreApp> {
        ensureInitialized()
        val source = cachedAllApps ?: allKnownApps()
        // Merges the chosen source into the index on every call, on the caller's thread, before
        // searching, so apps added by updateApps stay.
        searchIndex.updateApps(source)
        return searchIndex.search(keyword)
    }

    fun searchRemote(keyword: String, callback: (Result<List<StoreApp>>) -> Unit) {
        val trimmed = keyword.trim()
        // Blank input is answered at once on the caller's thread without a network call.
        if (trimmed.isEmpty()) {
            callback.invoke(Result.success(emptyList()))
            return
        }
        searchExecutor.execute {
            // Non-empty results are merged into the index before the callback, so later local
            // searches can find them.
            runCatching { api.searchApps(trimmed) }
                .onSuccess { apps ->
                    if (apps.isNotEmpty()) searchIndex.updateApps(apps)
                    callback.invoke(Result.success(apps))
                }
                .onFailure { error ->
                    AppLogger.error("StoreRepository", "searchRemote failed: ${error.message}")
                    callback.invoke(Result.failure(error))
                }
        }
    }

    fun describeError(error: Throwable): String = error.toUserMessage()

    // ================================================================
    // In-memory snapshot accessors
    // ================================================================

    fun getOperations(category: String): OpsPage? = opsByCategory[category]

    /**
     * Like getOperations, returns only what memory holds now; no disk read or fetch is triggered.
     */
    fun getRankings(category: String): RankingPage? = rankByCategory[category]

    /**
     * 已落盘 / 内存中的全部 App（去重、保序）。
     */
    fun allKnownApps(): List<StoreApp> {
        // Collected in order: category lists, recommended, operation rows, ranking columns;
        // ConcurrentHashMap iteration order is not fixed.
        val out = ArrayList<StoreApp>()
        appsByCategory.values.forEach { out.addAll(it) }
        out.addAll(cachedRecommended)
        opsByCategory.values.forEach { page ->
            page.rows.forEach { out.addAll(it.apps) }
        }
        rankByCategory.values.forEach { page ->
            page.columns.forEach { out.addAll(it.apps) }
        }
        val seen = HashSet<String>()
        // Keeps the first app per id; example: ids a, b, a, c give a, b, c.
        return out.filter { seen.add(it.id) }
    }

    /** 已拉取过的分类名 → 列表（不含 ALL）。供落盘。 */
    fun categoryAppsSnapshot(): Map<String, List<StoreApp>> {
        // The returned map is new, but its lists are the same objects held in memory.
        if (appsByCategory.isEmpty()) return emptyMap()
        val out = HashMap<String, List<StoreApp>>(appsByCategory.size)
        appsByCategory.forEach { (category, list) ->
            if (!category.equals("ALL", ignoreCase = true)) {
                out[category] = list
            }
        }
        return out
    }

    // ================================================================
    // Internal helpers
    // ================================================================

    private fun claimInFlight(key: String, wait: Boolean = false): Boolean = synchronized(inFlight) {
        while (wait && key in inFlight) (inFlight as Object).wait()
        inFlight.add(key)
    }

    /**
     * Always called from a finally block, so the key is freed even when the fetch or a callback
     * throws.
     */
    private fun releaseInFlight(key: String) = synchronized(inFlight) {
        inFlight.remove(key)
        (inFlight as Object).notifyAll()
    }

    /** 内存中还没有 Tabs 时，从磁盘读取。 */
    private fun restoreTabsFromDisk() {
        // An empty list from disk is ignored, so tabs keeps meaning not loaded.
        if (tabs.isNotEmpty()) return
        localCache?.loadTabs()?.takeIf { it.isNotEmpty() }?.let { tabs = it }
    }

    /**
     * 同步、幂等的初始化：从磁盘 hydrate Tabs、分类列表与版本号，
     * 并在搜索线程里用分类 App 建索引。
     */
    private fun ensureInitialized() {
        // The volatile read skips the lock once done; the second check stops a thread that waited
        // on the lock from loading again.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val started = SystemClock.uptimeMillis()
            restoreTabsFromDisk()
            val snapshot = localCache?.loadSnapshot()
            if (snapshot != null) {
                // Tabs read by restoreTabsFromDisk take precedence over the snapshot's copy.
                if (tabs.isEmpty()) tabs = snapshot.tabs
                // Lists from disk overwrite any entry already in memory for the same category.
                snapshot.appsByTab.forEach { (category, list) ->
                    appsByCategory[category] = list
                }
                // putIfAbsent keeps versions a refresh may already have set; non-positive versions
                // are skipped.
                snapshot.appsVersion.forEach { (category, version) ->
                    if (version > 0L) appsVersions.putIfAbsent(category, version)
                }
                if (tabsVersion == 0L && snapshot.tabsVersion > 0L) {
                    tabsVersion = snapshot.tabsVersion
                }
                val all = snapshot.appsByTab.values.flatten()
                // The index build is handed to the search thread so this lock is not held during
                // it; the flattened list may repeat apps across categories.
                searchExecutor.execute { searchIndex.setApps(all) }
                if (AppLogger.isEnabled(Log.VERBOSE)) {
                    Log.i(
                        "boot",
                        "disk hydrate tabs=${snapshot.tabs.size} cats=${snapshot.appsByTab.size} " +
                            "${SystemClock.uptimeMillis() - started}ms",
                        null,
                    )
                }
            }
            // Set even when there is no cache or snapshot, so hydration is attempted only once.
            initialized = true
        }
    }

    private fun schedulePersist() {
        // A queued persist picks up this change too, because it reads state only after its delay.
        if (!persistQueued.compareAndSet(false, true)) return
        ioExecutor.execute { persistInternal() }
    }

    private fun persistInternal() {
        // The flag stays set through the sleep, so schedulePersist calls in those 600 ms are
        // absorbed into this run.
        try {
            // 延后一点，让多个分类加载并发完成后再写一次磁盘，避免每次回调都落盘 IO 抖动。
            Thread.sleep(600)
            // Cleared before state is read, so a change made while this run writes queues another.
            persistQueued.set(false)
            val tabsSnapshot = tabs
            // With no tabs known nothing is written, so a snapshot without tabs never reaches the
            // disk.
            if (tabsSnapshot.isEmpty()) return
            val categoryApps = categoryAppsSnapshot()
            // Only positive versions are written, matching the filter applied when
            // ensureInitialized reads them back.
            val appsVersionSnapshot = HashMap<String, Long>(appsVersions.size)
            appsVersions.forEach { (category, version) ->
                if (version > 0L) appsVersionSnapshot[category] = version
            }
            val tabsVersionSnapshot = tabsVersion
            // Tabs are written twice: alone for restoreTabsFromDisk, and inside the snapshot read
            // by ensureInitialized.
            synchronized(persistLock) {
                localCache?.saveTabs(tabsSnapshot)
                localCache?.saveSnapshot(
                    tabs = tabsSnapshot,
                    appsByTab = categoryApps,
                    appsVersion = appsVersionSnapshot,
                    tabsVersion = tabsVersionSnapshot,
                )
            }
        } finally {
            // Cleared in finally so a failed or skipped write does not block later persists.
            persistQueued.set(false)
        }
    }

    /** 移除已不在任何列表中的 App 的索引与全量缓存。 */
    private fun updateIndex(oldList: List<StoreApp>?, newList: List<StoreApp>) {
        // Ids are compared as sets; example: old a, b, c and new b, c, d give removed a.
        val oldIds = oldList.orEmpty().map { it.id }.toSet()
        val newIds = newList.map { it.id }.toSet()
        val removed = oldIds - newIds
        if (removed.isEmpty()) return
        // Callers store the new value first, so this union reflects every map's current state and
        // the preloaded full list.
        val current = allKnownApps() + cachedAllApps.orEmpty()
        // Continuing the example: if a still sits in a ranking column or the full list it survives
        // and nothing is purged; otherwise purge is a.
        val survivors = current.filter { it.id in removed }.map { it.id }.toSet()
        val purge = removed - survivors
        if (purge.isNotEmpty()) {
            searchIndex.removeByIds(purge)
            // The ALL list is filtered too, so searchLocal cannot bring back a purged app.
            cachedAllApps = cachedAllApps?.filter { it.id !in purge }
        }
    }

    /**
     * Written only by refreshRecommended; read on caller threads by loadRecommended and
     * allKnownApps.
     */
    @Volatile
    private var cachedRecommended: List<StoreApp> = emptyList()

    /**
     * Last positive recommend version, sent as since unless forced.
     */
    @Volatile
    private var recommendedVersion = 0L

    companion object

    /**
     * Runs synchronously on the calling thread; both callers already run it on
     * background executors. One call to each pinyin conversion prepares PinyinUtils before the
     * first search, and any error is discarded.
     */
    private fun warmPinyin() {
        runCatching {
            PinyinUtils.getInitials("预热")
            PinyinUtils.getFullPinyins("预热")
        }
    }
}
