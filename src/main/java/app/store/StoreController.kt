/*
 * Drives the store UI through one immutable StoreState, which every change replaces by way of
 * emitState. emitState stores the new state, pushes it to the single registered listener, and then
 * starts a background pass that marks which visible apps have an installable APK on disk. UI
 * actions enter through onEvent, and data loads go to StoreRepository. Repository callbacks are
 * posted back to the main looper before they read or replace state, and late results are dropped
 * by comparing tab codes, queries, app ids, revisions or the generation counter. When no tabs are
 * cached, home loading retries up to three times at 2.5 s intervals before showing an error state.
 * start must run before events are useful, and shutdown detaches the listener, the callbacks and
 * the background work.
 */
package app.store

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.cache.AppStorePrefs
import app.cache.ConfigDiff
import app.cache.StoreRepository
import app.download.ApkDownloader
import app.image.RemoteImageCache
import app.log.AppLogger
import app.store2.AppAction
import app.store2.DownloadProgress
import app.store2.OpsPage
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreState
import app.store2.StoreTab
import app.store2.popTop
import app.store2.pushUnique
import app.store2.sortByPinnedOrder
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.domain.StoreAppState
import com.sydavex.appstore.domain.StoreScreen
import com.sydavex.appstore.platform.network.NetworkStatus
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * agreed picks the first screen and whether loading starts at once. launchApp is called with a
 * package name, and its Boolean result is not read by this class.
 */
class StoreController(
    private val context: Context,
    private val repository: StoreRepository,
    private val download: ApkDownloader,
    private val preferences: AppStorePrefs,
    private val agreed: Boolean,
    private val launchApp: (String) -> Boolean
) {

    /**
     * Every repository callback and every delayed retry or preload task is posted here, so state
     * is read and replaced on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One daemon worker runs image prefetches and ready-APK scans one at a time, in submission
     * order, and does not keep the process alive. After shutdownNow, execute throws
     * RejectedExecutionException, which the runCatching around each submission swallows.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "store-prefetch").apply { isDaemon = true }
    }
    /**
     * Before the agreement is accepted the store opens on the agreement screen with no tab
     * spinner. Once it is accepted, it opens on the market with loadingTabs set, so the UI shows
     * loading until loadHome emits.
     */
    var state: StoreState = StoreState(
        screen = if (agreed) StoreScreen.MARKET else StoreScreen.AGREEMENT,
        agreementAccepted = agreed,
        loadingTabs = agreed
    )
        /**
         * Only emitState and applyReadyApps assign this field, so any outside change has to go
         * through onEvent or updateState.
         */
        private set
    /**
     * Null after shutdown. runPreloadAllApps and applyReadyApps treat a null listener as stopped
     * and do nothing.
     */
    private var stateListener: ((StoreState) -> Unit)? = null
    /**
     * Handle of the pending delayed preload of all apps, kept so a new schedule or shutdown can
     * remove it from the handler.
     */
    private var preloadTask: Runnable? = null
    /** offline cold start probe retries without user-facing error page. */
    private var probeAttempts = 0
    /**
     * Wait between home-load probes. With three attempts allowed, an offline cold start reaches
     * the error state after three waits, about 7.5 s plus load time.
     */
    private val probeDelayMs = 2500L
    private val maxProbeAttempts = 3
    /**
     * Handle of the pending delayed loadHome retry. The runnable clears it when it fires, so
     * cancelRetry only ever removes a task that has not run.
     */
    private var retryTask: Runnable? = null
    /** guards stale background diff results after tab/screen switches. */
    private var generation = 0

    /**
     * Removes the queued probe retry, if any, so at most one retry is pending at a time.
     */
    private fun cancelRetry() {
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
    }

    /**
     * Held as a field so removeListener in shutdown receives the same instance that addListener
     * got in start.
     */
    private val downloadObserver: (DownloadProgress?) -> Unit = { progress ->
        onEvent(AppAction.DownloadChanged(progress))
    }

    /** Builds a log line; a failing message builder is logged instead of thrown. */
    private fun logMessage(message: () -> String): String =
        runCatching { message() }.getOrElse { "<log message evaluation failed: ${it.message}>" }

    /**
     * Pushes the current state right away, so a listener registered after loading can render
     * without waiting for the next change. Any earlier listener is replaced, because only one is
     * held.
     */
    fun setStateListener(listener: (StoreState) -> Unit) {
        stateListener = listener
        listener.invoke(state)
    }

    /**
     * Outside replacements go through emitState, so they also get the selected-app ready check,
     * listener notification and a new background scan.
     */
    fun updateState(next: StoreState) {
        emitState(next)
    }

    /**
     * Registers for download progress first. It then hooks image-token expiry: the callback is
     * posted to the main looper and force-reloads the selected tab with persistCache true. Started
     * fires last, and it loads home only when the agreement is already accepted.
     */
    fun start() {
        download.addListener(downloadObserver)
        RemoteImageCache.setTokenRefreshCallback {
            mainHandler.post {
                val tab = state.selectedTab
                if (tab != null) {
                    if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                        Log.i("", logMessage { "CDN token expired detected, refreshing tab ${tab.code}" }, null)
                    }
                    loadTab(tab, force = true, persistCache = true)
                }
            }
        }
        onEvent(AppAction.Started)
    }

    /**
     * Bumping generation first makes any ready-APK result still in flight fail its check in
     * applyReadyApps. Pending main-thread tasks are removed and the listener is cleared, so any
     * later emit only updates the field and notifies no one.
     */
    fun shutdown() {
        generation++
        executor.shutdownNow()
        preloadTask?.let { mainHandler.removeCallbacks(it) }
        preloadTask = null
        cancelRetry()
        download.removeListener(downloadObserver)
        RemoteImageCache.setTokenRefreshCallback(null)
        stateListener = null
    }

    /**
     * Single entry point for UI actions. Most branches derive the next state from the current one
     * and emit it with revision incremented. Some branches then start repository loads, whose
     * results come back later on the main looper.
     */
    fun onEvent(event: AppAction) {
        when (event) {
            AppAction.Started -> {
                if (state.agreementAccepted) {
                    loadHome(force = false)
                }
            }
            is AppAction.TabSelected -> {
                // Re-selecting the tab already shown on the market does nothing. From search or
                // other screens the same index still proceeds and returns to the market.
                if (state.selectedTabIndex == event.index &&
                    state.tabs.isNotEmpty() &&
                    state.screen == StoreScreen.MARKET
                ) return
                val fromSearch = state.screen == StoreScreen.SEARCH
                // An index outside the tab list is ignored.
                val tab = state.tabs.getOrNull(event.index) ?: return
                val tTab0 = SystemClock.uptimeMillis()
                // Pulls the repository's current data for this tab into a copy of state, so data
                // that finished loading in the background shows immediately.
                val cached = withTabCache(tab, state)
                val tMerge = SystemClock.uptimeMillis() - tTab0
                val apps = cached.appsByTab[tab.code]
                // What counts as cached depends on the layout. Ranking tabs need a ranking page,
                // and poster and open-app tabs need an operations page. Other layouts need an app
                // list, and an empty list still counts.
                val hasCache = when (tab.layout) {
                    AppCardLayout.RANKING -> cached.rankingByTab.containsKey(tab.code)
                    AppCardLayout.POSTER, AppCardLayout.OPEN_APP -> cached.opsByTab.containsKey(tab.code)
                    else -> apps != null
                }
                val tPrefetch0 = SystemClock.uptimeMillis()
                // Only the first screen's images are warmed: the flattened ranking columns, the
                // first operations row, or the app list. prefetchImages cuts each of these to
                // twelve apps.
                if (hasCache) {
                    when (tab.layout) {
                        AppCardLayout.RANKING -> cached.rankingByTab[tab.code]
                            ?.columns?.flatMap { it.apps }
                            ?.let { prefetchImages(it) }
                        AppCardLayout.POSTER, AppCardLayout.OPEN_APP -> cached.opsByTab[tab.code]
                            ?.rows?.firstOrNull()
                            ?.let { prefetchImages(it.apps) }
                        else -> apps?.let { prefetchImages(it) }
                    }
                }
                val tPrefetch = SystemClock.uptimeMillis() - tPrefetch0
                val tEmit0 = SystemClock.uptimeMillis()
                // Emits from the merged copy, with the spinner on only when nothing is cached.
                // Leaving search clears the query and results; otherwise the search fields carry
                // over unchanged.
                emitState(
                    cached.copy(
                        screen = StoreScreen.MARKET,
                        selectedTabIndex = event.index,
                        loadingApps = !hasCache,
                        error = null,
                        searchQuery = if (fromSearch) "" else state.searchQuery,
                        searchResults = if (fromSearch) emptyList() else state.searchResults,
                        searching = if (fromSearch) false else state.searching,
                        searchNoResult = if (fromSearch) false else state.searchNoResult,
                        revision = state.revision + 1
                    )
                )
                val tEmit = SystemClock.uptimeMillis() - tEmit0
                // The measured times are used only in this log line.
                if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                    Log.i(
                        "menu-switch",
                        logMessage {
                            "select ${tab.code} layout=${tab.layout} cache=$hasCache apps=${apps?.size ?: 0}" +
                                "${cached.opsByTab[tab.code]?.rows?.size ?: 0} sdk=${Build.VERSION.SDK_INT} " +
                                "merge=${tMerge}ms prefetch=${tPrefetch}ms emit=${tEmit}ms " +
                                "total=${SystemClock.uptimeMillis() - tTab0}"
                        },
                        null
                    )
                }
                // Always re-requests the tab, without force or persistence. The load callbacks
                // emit only when the comparison finds the data differs from what is now shown.
                loadTab(tab, force = false, persistCache = false)
            }
            is AppAction.AppClicked -> onAppTapped(event.app, event.launchOnCard)
            is AppAction.DownloadClicked -> onAppUpdateAction(event.app)
            AppAction.Back -> navigateBack()
            is AppAction.OpenAppDetailById -> openAppByPackage(event.appId)
            is AppAction.OpenDetail -> openDetail(event.app)
            // Resets the query and results, asks the repository to preload all apps, and forces a
            // reload of the recommended apps.
            AppAction.OpenSearch -> {
                emitState(state.copy(
                    screen = StoreScreen.SEARCH,
                    searchQuery = "",
                    searchResults = emptyList(),
                    searching = false,
                    searchNoResult = false,
                    revision = state.revision + 1
                ))
                repository.preloadAllApps()
                loadRecommended(force = true)
            }
            is AppAction.SearchQueryChanged -> {
                // Compares the raw text, so a change only in surrounding spaces still emits, but
                // it searches the same trimmed query.
                if (state.searchQuery == event.query) return
                val q = event.query.trim()
                // Blank input clears the results without searching.
                if (q.isEmpty()) {
                    emitState(state.copy(
                        searchQuery = event.query,
                        searchResults = emptyList(),
                        searching = false,
                        searchNoResult = false,
                        revision = state.revision + 1
                    ))
                } else {
                    // Searches local data only, capped at 30 results. searching stays true while
                    // nothing matched locally, and the remote search runs only on submit through
                    // runSearch.
                    val results = repository.searchLocal(q).take(30)
                    prefetchIcons(results)
                    emitState(state.copy(
                        searchQuery = event.query,
                        searchResults = results,
                        searching = results.isEmpty(),
                        searchNoResult = false,
                        revision = state.revision + 1
                    ))
                }
            }
            AppAction.SearchSubmit -> {
                runSearch()
            }
            // Always emits, even when the mine screen is already open.
            AppAction.OpenMine -> {
                emitState(state.copy(
                    screen = StoreScreen.MINE,
                    revision = state.revision + 1
                ))
            }
            AppAction.OpenAbout -> {
                // Returns early when already on about, so no extra revision is emitted.
                if (state.screen == StoreScreen.ABOUT) return
                emitState(state.copy(
                    screen = StoreScreen.ABOUT,
                    revision = state.revision + 1
                ))
            }
            // Returns to the market without touching the search, detail or loading fields.
            AppAction.CloseOverlay -> {
                emitState(state.copy(
                    screen = StoreScreen.MARKET,
                    revision = state.revision + 1
                ))
            }
            // Switches to the market with the tab spinner on, then loads home without force.
            AppAction.AcceptAgreement -> {
                emitState(state.copy(
                    screen = StoreScreen.MARKET,
                    agreementAccepted = true,
                    loadingTabs = true,
                    revision = state.revision + 1
                ))
                loadHome(force = false)
            }
            // Declining leaves the state unchanged.
            AppAction.DeclineAgreement -> Unit
            AppAction.Retry -> {
                // Resets the probe budget and cancels any pending retry, so Retry gets three fresh
                // attempts. The tab spinner shows only when no tabs exist yet.
                resetProbeAttempts()
                emitState(state.copy(
                    loadingTabs = state.tabs.isEmpty(),
                    loadingApps = true,
                    error = null,
                    revision = state.revision + 1
                ))
                loadHome(force = true)
            }
            AppAction.ReenterStore -> {
                // Clears search and detail, selects the initial tab and force-reloads home.
                selectInitialTab()
            }
            is AppAction.MineAppsLoaded -> {
                // Drops an empty, not-ready update once a ready flag or a non-empty list exists,
                // so a late placeholder cannot blank the list.
                if (!event.ready && event.apps.isEmpty() && (state.mineAppsReady || state.mineApps.isNotEmpty())) {
                    return
                }
                // Applies the saved pin order. The ready flag becomes true on an explicit flag or
                // on any apps, and stays true because the old flag is OR-ed in.
                val apps = sortByPinnedOrder(event.apps, preferences.getMineAppsOrder())
                val ready = event.ready || event.apps.isNotEmpty() || state.mineAppsReady
                // Skips the emit when neither the list nor the ready flag changed.
                if (apps == state.mineApps && ready == state.mineAppsReady) return
                emitState(state.copy(
                    mineApps = apps,
                    mineAppsReady = ready,
                    revision = state.revision + 1
                ))
            }
            is AppAction.PinMineApp -> {
                pinMineApp(event.packageName)
            }
            is AppAction.InstalledAppsChanged -> {
                emitState(state.copy(
                    installedVersions = event.versions,
                    revision = state.revision + 1
                ))
            }
            is AppAction.DownloadChanged -> {
                // Copies the map so the previous state's map is left untouched.
                val updated = HashMap(state.downloads)
                val progress = event.progress
                // A null progress means a full resync. Entries the downloader no longer tracks are
                // removed, and its whole snapshot is then laid over the rest. A non-null progress
                // replaces only that package's entry.
                if (progress == null) {
                    val packages = updated.keys.toList()
                    for (pkg in packages) {
                        if (download.getState(pkg) == null) {
                            updated.remove(pkg)
                        }
                    }
                    updated.putAll(download.snapshotStates())
                } else {
                    updated[progress.packageName] = progress
                }
                emitState(state.copy(downloads = updated, revision = state.revision + 1))
            }
        }
    }

    /**
     * Loads the tab list and the selected tab's page, using the repository cache first. Offline
     * with no cached tabs, it probes again or emits the network error. With cached tabs, it shows
     * them at once; when offline it then loads only the selected tab from cache and stops.
     * Otherwise it shows spinners, requests the selected tab and the tab list, and merges the tab
     * list when its callback arrives.
     */
    private fun loadHome(force: Boolean) {
        val loadStartedAt = System.currentTimeMillis()
        val online = NetworkStatus.isOnline(context)
        val cachedTabs = repository.getTabs()
        val cachedApps = repository.categoryAppsSnapshot()
        /** offline cold start: keep probing before showing the error page */
        if (!online && cachedTabs.isEmpty()) {
            // probeAttempts counts calls that found no tabs. Calls one to three each schedule
            // another loadHome 2500 ms later. The fourth call finds the counter at 3 and falls
            // through to the error state.
            if (probeAttempts < maxProbeAttempts) {
                probeAttempts += 1
                if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                    Log.i(
                        "home-load",
                        logMessage { "$probeAttempts/$maxProbeAttempts, retrying in ${probeDelayMs}ms" },
                        null
                    )
                }
                emitState(state.copy(
                    loadingTabs = true,
                    loadingApps = true,
                    error = null,
                    revision = state.revision + 1
                ))
                // Cancelling first keeps a single pending retry, even if loadHome ran again in the
                // meantime.
                cancelRetry()
                retryTask = Runnable {
                    retryTask = null
                    loadHome(force = true)
                }
                mainHandler.postDelayed(retryTask!!, probeDelayMs)
                return
            }
            if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                Log.w(
                    "home-load",
                    logMessage { "offline & no cache: probe attempts exhausted ($maxProbeAttempts), emit network error" },
                    null
                )
            }
            // Once attempts are exhausted, clears all tab data, stops both spinners and flags the
            // error as a network one.
            emitState(state.copy(
                tabs = emptyList(),
                appsByTab = emptyMap(),
                rankingByTab = emptyMap(),
                opsByTab = emptyMap(),
                loadingTabs = false,
                loadingApps = false,
                error = "",
                errorIsNetwork = true,
                revision = state.revision + 1
            ))
            return
        }
        if (cachedTabs.isNotEmpty()) {
            // Keeps the previous selection when it still exists. An index past the end is clamped;
            // for example, index 5 with 3 cached tabs selects index 2. This is safe because the
            // list is non-empty here.
            val tabIndex = state.selectedTabIndex.coerceIn(0, cachedTabs.lastIndex)
            val tab = cachedTabs[tabIndex]
            val cachedListForTab = cachedApps[tab.code].orEmpty()
            // Same layout test as in TabSelected, but read from the repository, because state may
            // still be empty at cold start.
            val hasInitialCache = when (tab.layout) {
                AppCardLayout.RANKING -> repository.getRankings(tab.code) != null
                AppCardLayout.POSTER, AppCardLayout.OPEN_APP -> repository.getOperations(tab.code) != null
                else -> cachedListForTab.isNotEmpty()
            }
            // Only the plain category list is prefetched here. Ranking and poster pages warm their
            // images when their own loads return for the active tab.
            if (cachedListForTab.isNotEmpty()) {
                prefetchImages(cachedListForTab)
            }
            if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                Log.i(
                    "home-load",
                    logMessage { "${cachedTabs.size} apps=${cachedListForTab.size} tab=${tab.code}" },
                    null
                )
            }
            // Offline, the apps spinner never shows, because loadingApps requires being online.
            emitState(state.copy(
                tabs = cachedTabs,
                selectedTabIndex = tabIndex,
                appsByTab = cachedApps,
                loadingTabs = false,
                loadingApps = online && !hasInitialCache,
                error = null,
                errorIsNetwork = false,
                revision = state.revision + 1
            ))
            /** offline: keep the cached list and the tab's page from disk, skip the tabs reload */
            if (!online) {
                if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                    Log.w(
                        "home-load",
                        logMessage { "${cachedTabs.size} hasInitialCache=$hasInitialCache, keeping cache without error page" },
                        null
                    )
                }
                // Offline with cached tabs, loads the selected tab without force and returns
                // before the network tab request. probeAttempts is left as it is on this path.
                loadSelectedTab(force = false)
                return
            }
        } else {
            // No cached tabs but online: both spinners stay on until the tab list arrives.
            emitState(state.copy(
                loadingTabs = true,
                loadingApps = true,
                error = null,
                revision = state.revision + 1
            ))
        }
        // The selected tab is requested from the cached tab list before the fresh list exists. The
        // tab-list callback requests the tab again, chosen from the new list.
        loadSelectedTab(force = force)
        repository.loadTabs(forceRefresh = force) { result ->
            mainHandler.post {
                result.fold(
                    onSuccess = { tabs ->
                        resetProbeAttempts()
                        if (tabs.isEmpty()) {
                            // An empty tab list stops the tab spinner and sets the error field
                            // with errorIsNetwork false. Any tabs already in state stay in place.
                            emitState(state.copy(
                                error = "",
                                errorIsNetwork = false,
                                loadingTabs = false,
                                revision = state.revision + 1
                            ))
                        } else {
                            // Clamps the selection against the new list's length.
                            val tabIndex = state.selectedTabIndex.coerceIn(0, tabs.lastIndex)
                            val tab = tabs[tabIndex]
                            // Category lists already in state win. The repository snapshot only
                            // fills codes that state does not have yet.
                            val mergedCategories = HashMap(state.appsByTab)
                            repository.categoryAppsSnapshot().forEach { (code, apps) ->
                                if (!mergedCategories.containsKey(code)) {
                                    mergedCategories[code] = apps
                                }
                            }
                            // For ranking tabs, the repository's page replaces what state holds
                            // for that code.
                            val mergedRanking = HashMap(state.rankingByTab).apply {
                                tabs.forEach { t ->
                                    if (t.layout == AppCardLayout.RANKING) {
                                        repository.getRankings(t.code)?.let { put(t.code, it) }
                                    }
                                }
                            }
                            // A cached page can come from state or from the repository, depending
                            // on the layout.
                            val hasCache = when (tab.layout) {
                                AppCardLayout.RANKING -> mergedRanking.containsKey(tab.code) || state.rankingByTab.containsKey(tab.code)
                                AppCardLayout.POSTER, AppCardLayout.OPEN_APP ->
                                    state.opsByTab.containsKey(tab.code) || repository.getOperations(tab.code) != null
                                else -> mergedCategories.containsKey(tab.code)
                            }
                            if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                                Log.i(
                                    "home-load",
                                    logMessage {
                                        "tabs-ready count=${tabs.size} current=${tab.code} cache=$hasCache " +
                                            "took=${System.currentTimeMillis() - loadStartedAt}"
                                    },
                                    null
                                )
                            }
                            emitState(state.copy(
                                tabs = tabs,
                                selectedTabIndex = tabIndex,
                                appsByTab = mergedCategories,
                                rankingByTab = mergedRanking,
                                loadingTabs = false,
                                loadingApps = !hasCache,
                                error = null,
                                revision = state.revision + 1
                            ))
                            // Loads the chosen tab with the same force flag, then schedules the
                            // all-apps preload 2.5 s later.
                            loadTab(tab, force = force, persistCache = false)
                            schedulePreloadAllApps(tabs, tab)
                        }
                    },
                    onFailure = { error ->
                        /** already has tabs: keep the page and refresh silently */
                        val onlineNow = NetworkStatus.isOnline(context)
                        if (state.tabs.isNotEmpty()) {
                            if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                                Log.w(
                                    "home-load",
                                    logMessage { "tabs refresh failed, keep cache: ${error.message}" },
                                    null
                                )
                            }
                            return@fold
                        }
                        /** failures keep probing too, show error page when exhausted */
                        if (probeAttempts < maxProbeAttempts) {
                            // Shares the counter with the offline path. Offline probes and failed
                            // requests together get three retries, until a success or Retry resets
                            // the counter.
                            probeAttempts += 1
                            if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                                Log.i(
                                    "home-load",
                                    logMessage {
                                        "loadTabs failed: probe attempt $probeAttempts/$maxProbeAttempts, retrying in ${probeDelayMs}ms"
                                    },
                                    null
                                )
                            }
                            emitState(state.copy(
                                loadingTabs = true,
                                loadingApps = true,
                                error = null,
                                revision = state.revision + 1
                            ))
                            cancelRetry()
                            // The retry goes through retryFromTimeout, which clears retryTask
                            // before calling loadHome.
                            val retry = Runnable { retryFromTimeout() }
                            retryTask = retry
                            mainHandler.postDelayed(retry, probeDelayMs)
                        } else {
                            if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                                Log.w(
                                    "home-load",
                                    logMessage { "loadTabs probe attempts exhausted ($maxProbeAttempts), emit network error" },
                                    null
                                )
                            }
                            // Online failures show the repository's description of the error.
                            // Offline ones are flagged as network errors.
                            emitState(state.copy(
                                loadingTabs = false,
                                loadingApps = false,
                                error = if (onlineNow) repository.describeError(error) else "",
                                errorIsNetwork = !onlineNow,
                                revision = state.revision + 1
                            ))
                        }
                    }
                )
            }
        }
    }

    /**
     * Picks the selected tab from the repository's cached list. The upper bound is kept at least
     * 0, so an empty list does not make coerceIn throw. With no tabs, getOrNull returns null and
     * the RECOMMEND poster category loads instead.
     */
    private fun loadSelectedTab(force: Boolean) {
        val tabs = repository.getTabs()
        val tab = tabs.getOrNull(state.selectedTabIndex.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)))
        if (tab != null) {
            loadTab(tab, force = force, persistCache = false)
        } else {
            loadPosterCategory("RECOMMEND", force = force, persistCache = false)
        }
    }

    /**
     * Poster and open-app layouts load operations pages, and ranking loads ranking pages. Every
     * other layout loads a plain app list.
     */
    private fun loadTab(tab: StoreTab, force: Boolean, persistCache: Boolean) {
        when (tab.layout) {
            AppCardLayout.POSTER, AppCardLayout.OPEN_APP -> loadPosterCategory(tab.code, force, persistCache)
            AppCardLayout.RANKING -> loadRankingCategory(tab.code, force, persistCache)
            else -> loadCategory(tab.code, force, persistCache)
        }
    }

    /** merge repository cache, prevent tab switch losing operations, ranking, poster data */
    private fun withTabCache(tab: StoreTab, current: StoreState): StoreState {
        // Copies each map and replaces only this tab's entry, and only when the repository has a
        // value. Other tabs' entries stay as they are in state.
        val apps = HashMap(current.appsByTab)
        repository.categoryAppsSnapshot()[tab.code]?.let { apps[tab.code] = it }
        val ops = HashMap(current.opsByTab)
        repository.getOperations(tab.code)?.let { ops[tab.code] = it }
        val ranking = HashMap(current.rankingByTab)
        repository.getRankings(tab.code)?.let { ranking[tab.code] = it }
        return current.copy(
            appsByTab = apps,
            rankingByTab = ranking,
            opsByTab = ops
        )
    }

    /**
     * Emits only when ConfigDiff reports the list changed. A failure keeps the old list.
     */
    private fun loadRecommended(force: Boolean) {
        repository.loadRecommended(force) { result ->
            mainHandler.post {
                result.onSuccess { recommend ->
                    if (!ConfigDiff.sameItemList(state.recommendApps, recommend)) {
                        prefetchImages(recommend)
                        emitState(state.copy(
                            recommendApps = recommend,
                            revision = state.revision + 1
                        ))
                    }
                }
            }
        }
    }

    /**
     * Handling depends on whether the category is still the selected tab when the callback runs. A
     * late response for a tab the user left only updates that tab's map entry.
     */
    private fun loadCategory(category: String, force: Boolean, persistCache: Boolean) {
        repository.loadCategoryApps(category, force, persistCache) { result ->
            mainHandler.post {
                result.fold(
                    onSuccess = { apps ->
                        val activeTab = state.selectedTab
                        val isActive = category == activeTab?.code
                        if (isActive) {
                            if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                                Log.i("menu-switch", logMessage { "$category count=${apps.size}" }, null)
                            }
                            prefetchImages(apps)
                        }
                        if (shouldRefreshCategory(category, force, apps)) {
                            val updated = HashMap(state.appsByTab)
                            updated[category] = apps
                            emitState(state.copy(
                                appsByTab = updated,
                                loadingApps = if (isActive) false else state.loadingApps,
                                error = when {
                                    isActive && apps.isEmpty() -> ""
                                    isActive -> null
                                    else -> state.error
                                },
                                revision = state.revision + 1
                            ))
                        }
                    },
                    onFailure = { error ->
                        val activeTab = state.selectedTab
                        if (category == activeTab?.code || state.selectedTab == null) {
                            // A failure matters only for the active tab or when no tab exists yet.
                            // If a cached list exists, the spinner stops and the list stays.
                            if (state.appsByTab[category].orEmpty().isNotEmpty()) {
                                emitState(state.copy(
                                    loadingApps = false,
                                    revision = state.revision + 1
                                ))
                            } else {
                                val onlineNow = NetworkStatus.isOnline(context)
                                emitState(state.copy(
                                    loadingApps = false,
                                    error = if (onlineNow) repository.describeError(error) else "",
                                    errorIsNetwork = !onlineNow,
                                    revision = state.revision + 1
                                ))
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Loads an operations page, and success never touches the error field. On failure with no
     * cached page, the same code is loaded as a plain category, whose callback then handles the
     * spinner and error.
     */
    private fun loadPosterCategory(category: String, force: Boolean, persistCache: Boolean) {
        repository.loadOperations(category, force, persistCache) { result ->
            mainHandler.post {
                result.fold(
                    onSuccess = { ops ->
                        val isActive = category == state.selectedTab?.code
                        if (isActive) {
                            ops.rows.firstOrNull()?.apps?.let { prefetchImages(it) }
                        }
                        if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                            Log.i("boot", logMessage { "$category rows=${ops.rows.size}" }, null)
                        }
                        if (shouldRefreshPoster(category, force, ops)) {
                            val updated = HashMap(state.opsByTab)
                            updated[category] = ops
                            emitState(state.copy(
                                opsByTab = updated,
                                loadingApps = if (isActive) false else state.loadingApps,
                                revision = state.revision + 1
                            ))
                        }
                    },
                    onFailure = { error ->
                        val hasCache = state.opsByTab.containsKey(category)
                        if (!hasCache) {
                            loadCategory(category, force, persistCache)
                            if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                                Log.w("home-load", logMessage { "$category: ${error.message}" }, null)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * A ranking failure shows an error only when the active tab has no ranking in state. Otherwise
     * the old page stays.
     */
    private fun loadRankingCategory(category: String, force: Boolean, persistCache: Boolean) {
        repository.loadRankings(category, force, persistCache) { result ->
            mainHandler.post {
                result.fold(
                    onSuccess = { ranking ->
                        val isActive = category == state.selectedTab?.code
                        if (isActive) {
                            prefetchImages(ranking.columns.flatMap { it.apps })
                        }
                        if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
                            Log.i("", logMessage { "ranking-ready $category columns=${ranking.columns.size}" }, null)
                        }
                        if (shouldRefreshRanking(category, force, ranking)) {
                            val updated = HashMap(state.rankingByTab)
                            updated[category] = ranking
                            emitState(state.copy(
                                rankingByTab = updated,
                                loadingApps = if (isActive) false else state.loadingApps,
                                revision = state.revision + 1
                            ))
                        }
                    },
                    onFailure = { error ->
                        val hasCache = state.rankingByTab.containsKey(category)
                        if (!hasCache && category == state.selectedTab?.code) {
                            val onlineNow = NetworkStatus.isOnline(context)
                            emitState(state.copy(
                                loadingApps = false,
                                error = if (onlineNow) repository.describeError(error) else "",
                                errorIsNetwork = !onlineNow,
                                revision = state.revision + 1
                            ))
                        }
                    }
                )
            }
        }
    }

    /**
     * A forced load always refreshes, and so does a missing entry; otherwise ConfigDiff decides.
     * The poster and ranking variants below follow the same rule with their own comparison.
     */
    private fun shouldRefreshCategory(category: String, force: Boolean, apps: List<StoreApp>): Boolean {
        if (force) return true
        val existing = state.appsByTab[category] ?: return true
        return !ConfigDiff.sameItemList(existing, apps)
    }

    private fun shouldRefreshPoster(category: String, force: Boolean, ops: OpsPage): Boolean {
        if (force) return true
        val existing = state.opsByTab[category] ?: return true
        return !ConfigDiff.sameGroupList(existing, ops)
    }

    private fun shouldRefreshRanking(category: String, force: Boolean, ranking: RankingPage): Boolean {
        if (force) return true
        val existing = state.rankingByTab[category] ?: return true
        return !ConfigDiff.sameSectionList(existing, ranking)
    }

    /**
     * Opening from a list records the screen the user came from and starts an empty stack. Opening
     * from inside a detail keeps that origin and hands the current app with the stack to
     * pushUnique, so Back can walk back through earlier apps.
     */
    private fun openDetail(app: StoreApp) {
        val emitStart = SystemClock.uptimeMillis()
        val detailOrigin = if (state.screen == StoreScreen.DETAIL) {
            state.detailOriginScreen
        } else {
            state.screen
        }
        val stack = if (state.screen == StoreScreen.DETAIL) {
            pushUnique(state.selectedApp, state.detailStack)
        } else emptyList()
        emitState(state.copy(
            screen = StoreScreen.DETAIL,
            selectedApp = app,
            detailStack = stack,
            detailOriginScreen = detailOrigin,
            revision = state.revision + 1
        ))
        if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
            Log.i("", logMessage { "openDetail ${app.name} emit ${SystemClock.uptimeMillis() - emitStart}" }, null)
        }
        // The brief record shows first, and the full record replaces it once loaded.
        loadAppDetail(app)
    }

    /** refreshes the full detail of the opened app */
    private fun loadAppDetail(brief: StoreApp) {
        // Always requests with forceRefresh. The result replaces selectedApp only if an app with
        // that id is still shown, and a failure leaves the brief record.
        repository.loadApp(brief.id, forceRefresh = true) { result ->
            mainHandler.post {
                result.fold(
                    onSuccess = { full ->
                        if (state.selectedApp?.id == full.id) {
                            emitState(state.copy(
                                selectedApp = full,
                                revision = state.revision + 1
                            ))
                        }
                    },
                    onFailure = {}
                )
            }
        }
    }

    /**
     * Back on a detail pops the stack. With an empty stack it returns to the origin screen and
     * resets the origin to market. Search clears its fields, mine and about return to market, and
     * other screens ignore Back.
     */
    private fun navigateBack() {
        when (state.screen) {
            StoreScreen.DETAIL -> {
                val (prev, rest) = popTop(state.detailStack)
                if (prev != null) {
                    emitState(state.copy(
                        selectedApp = prev,
                        detailStack = rest,
                        revision = state.revision + 1
                    ))
                    // The popped record is reloaded, because the stack holds the app as it was
                    // when the user left it.
                    loadAppDetail(prev)
                } else {
                    emitState(state.copy(
                        screen = state.detailOriginScreen,
                        selectedApp = null,
                        detailStack = emptyList(),
                        detailOriginScreen = StoreScreen.MARKET,
                        revision = state.revision + 1
                    ))
                }
            }
            StoreScreen.SEARCH -> emitState(
                state.copy(
                    screen = StoreScreen.MARKET,
                    searchQuery = "",
                    searchResults = emptyList(),
                    searching = false,
                    searchNoResult = false,
                    revision = state.revision + 1
                )
            )
            StoreScreen.MINE, StoreScreen.ABOUT -> emitState(
                state.copy(
                    screen = StoreScreen.MARKET,
                    revision = state.revision + 1
                )
            )
            else -> Unit
        }
    }

    /**
     * Runs on submit. It shows the searching state only when neither local matches nor displayed
     * results exist, then asks the server.
     */
    private fun runSearch() {
        val query = state.searchQuery.trim()
        if (query.isEmpty()) {
            emitState(state.copy(
                searchResults = emptyList(),
                searching = false,
                searchNoResult = false,
                revision = state.revision + 1
            ))
            return
        }
        /** nothing cached locally or shown yet: show the searching state */
        val localResults = repository.searchLocal(query).take(30)
        if (localResults.isEmpty() && state.searchResults.isEmpty()) {
            emitState(state.copy(
                searching = true,
                searchNoResult = false,
                revision = state.revision + 1
            ))
        }
        repository.searchRemote(query) { result ->
            mainHandler.post {
                /** drop stale result when user edits again */
                if (state.searchQuery.trim() != query) return@post
                // After the response, local results are recomputed and placed first, followed by
                // remote items whose ids are not among them. For example, local [a, b] and remote
                // [b, c] give [a, b, c]; with no local hits the remote list is used as is. No emit
                // happens when nothing visible would change.
                result.fold(
                    onSuccess = { remote ->
                        val fresh = repository.searchLocal(query).take(30)
                        val freshIds = fresh.map { it.id }.toSet()
                        val remoteOnly = remote.filter { it.id !in freshIds }
                        val merged = if (fresh.isNotEmpty()) fresh + remoteOnly else if (remote.isNotEmpty()) remote else emptyList()
                        prefetchIcons(merged)
                        if (ConfigDiff.sameItemList(state.searchResults, merged) &&
                            state.searching == false &&
                            state.searchNoResult == merged.isEmpty()
                        ) return@post
                        emitState(state.copy(
                            searchResults = merged,
                            searching = false,
                            searchNoResult = merged.isEmpty(),
                            revision = state.revision + 1
                        ))
                    },
                    onFailure = {
                        val fallback = if (state.searchResults.isNotEmpty()) state.searchResults else localResults
                        if (state.searchResults == fallback &&
                            state.searching == false &&
                            state.searchNoResult == fallback.isEmpty()
                        ) return@post
                        emitState(state.copy(
                            searchResults = fallback,
                            searching = false,
                            searchNoResult = fallback.isEmpty(),
                            revision = state.revision + 1
                        ))
                    }
                )
            }
        }
    }

    /** moves the app to the front of the pinned order and re-sorts the mine list */
    private fun pinMineApp(packageName: String) {
        // Blank names are ignored. Removing before inserting keeps each name once; for example,
        // order [a, b, c] with c pinned becomes [c, a, b].
        val trimmed = packageName.trim()
        if (trimmed.isEmpty()) return
        val list = preferences.getMineAppsOrder().toMutableList().apply {
            remove(trimmed)
            add(0, trimmed)
        }
        preferences.saveMineAppsOrder(list)
        emitState(state.copy(
            mineApps = sortByPinnedOrder(state.mineApps, list),
            revision = state.revision + 1
        ))
    }

    /**
     * Warms at most 12 apps on the worker thread: covers at 466 by 262 and icons at 120 by 120.
     * After shutdown, execute is rejected and runCatching drops the request.
     */
    private fun prefetchImages(apps: List<StoreApp>) {
        if (apps.isEmpty()) return
        val trimmed = apps.take(12)
        runCatching {
            executor.execute {
                trimmed
                    .forEach { app ->
                        if (app.coverUrl.isNotBlank()) {
                            RemoteImageCache.preload(context, app.coverUrl, 466, 262)
                        }
                        if (app.iconUrl.isNotBlank()) {
                            RemoteImageCache.preload(context, app.iconUrl, 120, 120)
                        }
                    }
            }
        }
    }

    /**
     * Unlike prefetchImages, this runs on the calling thread. It handles up to 15 apps at 400 by
     * 400, using the cover when the icon URL is blank.
     */
    private fun prefetchIcons(apps: List<StoreApp>) {
        apps.take(15).forEach { app ->
            val url = app.iconUrl.ifBlank { app.coverUrl }
            if (url.isNotBlank()) {
                RemoteImageCache.preload(context, url, 400, 400)
            }
        }
    }

    /**
     * Returns the market to an initial tab, falling back to index 0 when no tab matches. It clears
     * detail and search fields and force-reloads home.
     */
    private fun selectInitialTab() {
        val recIndex = state.tabs.indexOfFirst {
            it.code.equals("RECOMMEND", ignoreCase = true) || it.name.contains("")
        }.takeIf { it >= 0 } ?: 0.coerceAtMost(state.tabs.lastIndex.coerceAtLeast(0))
        emitState(state.copy(
            screen = StoreScreen.MARKET,
            selectedTabIndex = recIndex,
            loadingTabs = state.tabs.isEmpty(),
            selectedApp = null,
            searchQuery = "",
            searchResults = emptyList(),
            searching = false,
            searchNoResult = false,
            detailStack = emptyList(),
            revision = state.revision + 1
        ))
        loadHome(force = true)
    }

    /**
     * Looks through loaded category lists, then search results, then recommendations. It asks the
     * repository only when none has the id, and a failed load opens nothing.
     */
    private fun openAppByPackage(appId: String) {
        val cached = state.appsByTab.values.flatten().firstOrNull { it.id == appId }
            ?: state.searchResults.firstOrNull { it.id == appId }
            ?: state.recommendApps.firstOrNull { it.id == appId }
        if (cached != null) {
            openDetail(cached)
            return
        }
        repository.loadApp(appId) { result ->
            mainHandler.post {
                result.onSuccess { app ->
                    openDetail(app)
                }
            }
        }
    }

    /**
     * Also cancels the pending retry, so a success or a user Retry ends the probe loop.
     */
    private fun resetProbeAttempts() {
        probeAttempts = 0
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
    }

    /**
     * Clears the handle before reloading, so loadHome can schedule a new retry cleanly.
     */
    private fun retryFromTimeout() {
        retryTask = null
        loadHome(force = true)
    }

    /**
     * With launchOnCard, the tap acts like the card's action button; otherwise the detail page
     * opens.
     */
    private fun onAppTapped(app: StoreApp, launchOnCard: Boolean) {
        if (launchOnCard) {
            onAppInstallAction(app)
        } else {
            openDetail(app)
        }
    }

    /**
     * Installed apps launch, and not-installed, pending-install and updatable apps start a
     * download. A tap during a download or install does nothing.
     */
    private fun onAppInstallAction(app: StoreApp) {
        when (state.getAppState(app)) {
            StoreAppState.INSTALLED -> launchApp(app.packageName)
            StoreAppState.NOT_INSTALLED,
            StoreAppState.PENDING_INSTALL,
            StoreAppState.UPDATE -> download.download(app)
            StoreAppState.DOWNLOADING,
            StoreAppState.INSTALLING -> Unit
        }
    }

    /**
     * Same as onAppInstallAction, except that every state other than installed, downloading and
     * installing starts a download.
     */
    private fun onAppUpdateAction(app: StoreApp) {
        when (state.getAppState(app)) {
            StoreAppState.INSTALLED -> launchApp(app.packageName)
            StoreAppState.DOWNLOADING,
            StoreAppState.INSTALLING -> Unit
            else -> download.download(app)
        }
    }

    /**
     * Each call replaces the pending task, so only the last of several schedules within 2.5 s
     * runs.
     */
    private fun schedulePreloadAllApps(tabs: List<StoreTab>, currentTab: StoreTab) {
        preloadTask?.let { mainHandler.removeCallbacks(it) }
        val delay = 2500L
        val task = Runnable { runPreloadAllApps() }
        preloadTask = task
        mainHandler.postDelayed(task, delay)
    }

    private fun runPreloadAllApps() {
        // Skipped after shutdown, when the listener is null.
        preloadTask = null
        if (stateListener == null) return
        repository.preloadAllApps()
    }

    /**
     * Checks the selected app synchronously first, so the detail button is right in the first
     * emit. State is assigned before the listener runs, so the listener and any nested onEvent
     * read the new state. The wider ready scan then starts in the background. Timings are logged
     * only when slow.
     */
    private fun emitState(next: StoreState) {
        val emitStart = SystemClock.uptimeMillis()
        val enriched = withReadyApp(next)
        val readyMs = SystemClock.uptimeMillis() - emitStart
        state = enriched
        val notifyStart = SystemClock.uptimeMillis()
        stateListener?.invoke(enriched)
        val notifyMs = SystemClock.uptimeMillis() - notifyStart
        if ((readyMs >= 8L || notifyMs >= 16L) && AppLogger.instance.isLoggable(Log.VERBOSE)) {
            Log.i(
                "menu-switch",
                logMessage {
                    "emit tab=${enriched.selectedTab?.code} readyApk=${readyMs}${notifyMs}ms readyCount=${enriched.readyApkPackages.size} apps=${enriched.selectedTabApps.size}"
                },
                null
            )
        }
        if (AppLogger.instance.isLoggable(0)) {
            // the message is built but not printed at this level
            logMessage {
                "screen=${enriched.screen} tab=${enriched.selectedTab?.code} apps=${enriched.selectedTabApps.size}${enriched.revision}"
            }
        }
        // Each emit starts a new scan and bumps generation, so only the scan from the latest emit
        // can be applied.
        computeStateAsync(enriched)
    }

    /** isApkInstallable I/O off main thread, main thread only writeback */
    private fun computeStateAsync(snapshot: StoreState) {
        // Captures the generation, revision, tab code and screen, which must still match when the
        // result returns.
        val snapGen = ++generation
        val snapRevision = snapshot.revision
        val snapTabCode = snapshot.selectedTab?.code
        val snapScreen = snapshot.screen
        runCatching {
            executor.execute {
                val apkStart = SystemClock.uptimeMillis()
                // A failed scan is only logged, and readyApkPackages keeps its previous value.
                runCatching { collectReadyPackages(snapshot) }
                    .onSuccess { readyApk ->
                        val apkMs = SystemClock.uptimeMillis() - apkStart
                        mainHandler.post {
                            applyReadyApps(snapGen, snapRevision, snapTabCode, snapScreen, readyApk, apkMs)
                        }
                    }
                    .onFailure { error ->
                        if (AppLogger.instance.isLoggable(Log.DEBUG)) {
                            Log.w("StoreController", logMessage { "${error.message}" }, null)
                        }
                    }
            }
        }
    }

    private fun applyReadyApps(
        snapGen: Int,
        snapRevision: Long,
        snapTabCode: String?,
        snapScreen: StoreScreen,
        readyApk: Set<String>,
        apkMs: Long
    ) {
        // Drops the result if another emit or shutdown happened since the snapshot, or if the
        // revision, tab or screen changed.
        if (snapGen != generation) return
        if (stateListener == null) return
        if (state.revision != snapRevision) return
        if (snapTabCode != state.selectedTab?.code) return
        if (state.screen != snapScreen) return
        // An unchanged set neither replaces state nor notifies the listener.
        if (state.readyApkPackages == readyApk) {
            if (apkMs >= 8L && AppLogger.instance.isLoggable(Log.VERBOSE)) {
                Log.i(
                    "menu-switch",
                    logMessage { "$snapTabCode took=${apkMs}ms count=${readyApk.size} changed=false" },
                    null
                )
            }
            return
        }
        // Compares the detail page's install label before and after applying the new set. The
        // listener is notified, with a bumped revision, only when that label changes; otherwise
        // the set is stored silently and reaches the UI with the next emit.
        val detailApp = state.selectedApp
        val prevDetailInstallState = if (state.screen == StoreScreen.DETAIL && detailApp != null) {
            state.installLabel(detailApp)
        } else null
        val next = state.copy(readyApkPackages = readyApk)
        val nextDetailInstallState = if (prevDetailInstallState != null && detailApp != null) {
            next.installLabel(detailApp)
        } else null
        val detailButtonChanged = nextDetailInstallState != null &&
            (nextDetailInstallState != prevDetailInstallState)
        if (detailButtonChanged) {
            state = next.copy(revision = state.revision + 1)
            stateListener?.invoke(state)
        } else {
            state = next
        }
        if (AppLogger.instance.isLoggable(Log.VERBOSE)) {
            Log.i(
                "menu-switch",
                logMessage {
                    "readyApk bg tab=$snapTabCode took=${apkMs}ms count=${readyApk.size} changed=true notifyDetail=$detailButtonChanged"
                },
                null
            )
        }
    }

    /**
     * Scans a bounded subset of what is on screen: the selected app, up to 24 tab apps, 30 search
     * results, 12 apps from the first operations row, and up to 24 ranking apps taken 6 per
     * column. For example, 5 columns give 30 ranking candidates, cut to 24. The HashSet absorbs
     * apps that appear in several lists.
     */
    private fun collectReadyPackages(snapshot: StoreState): Set<String> {
        val result = HashSet<String>()
        snapshot.selectedApp?.let { addReadyIfNeeded(snapshot, result, it) }
        snapshot.selectedTabApps.take(24).forEach { addReadyIfNeeded(snapshot, result, it) }
        snapshot.searchResults.take(30).forEach { addReadyIfNeeded(snapshot, result, it) }
        snapshot.selectedTabOps?.rows?.firstOrNull()?.apps?.take(12)?.forEach {
            addReadyIfNeeded(snapshot, result, it)
        }
        snapshot.selectedTabRanking?.columns?.flatMap { it.apps.take(6) }?.let { rankApps ->
            rankApps.take(24).forEach { addReadyIfNeeded(snapshot, result, it) }
        }
        return result
    }

    private fun addReadyIfNeeded(
        snapshot: StoreState,
        result: HashSet<String>,
        app: StoreApp
    ) {
        // Skips apps with no package name, apps already installed and apps with a download entry.
        // Only the rest reach the downloader's installable check.
        if (app.packageName.isEmpty()) return
        if (snapshot.installedVersions.containsKey(app.packageName)) return
        if (snapshot.downloads.containsKey(app.packageName)) return
        if (download.isApkInstallable(app)) {
            result.add(app.packageName)
        }
    }

    /**
     * Applies the same filters as addReadyIfNeeded to the selected app only, on the caller's
     * thread. It adds that package without removing others, so the rest of the set waits for the
     * background scan.
     */
    private fun withReadyApp(current: StoreState): StoreState {
        val app = current.selectedApp ?: return current
        if (app.packageName.isEmpty()) return current
        if (current.readyApkPackages.contains(app.packageName)) return current
        if (current.installedVersions.containsKey(app.packageName)) return current
        if (current.downloads.containsKey(app.packageName)) return current
        if (!download.isApkInstallable(app)) return current
        return current.copy(readyApkPackages = current.readyApkPackages + app.packageName)
    }

    companion object
}
