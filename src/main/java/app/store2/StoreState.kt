/*
 * Holds the whole store UI as one immutable value: the tab list with per-tab apps, ranking and ops
 * pages keyed by tab code, plus search, detail navigation, downloads and installed versions. The
 * selectedTab getters resolve content through selectedTabIndex. getAppState merges downloads,
 * installedVersions and readyApkPackages into one status per app, and installLabel turns that
 * status into label text.
 */
package app.store2

import com.sydavex.appstore.domain.StoreAppState
import com.sydavex.appstore.domain.StoreScreen

// ─── 状态 ─────────────────────────────────────────────────────────────────────
data class StoreState(
    val screen: StoreScreen = StoreScreen.MARKET,
    val agreementAccepted: Boolean = true,
    val tabs: List<StoreTab> = emptyList(),
    val selectedTabIndex: Int = 0,
    val appsByTab: Map<String, List<StoreApp>> = emptyMap(),
    val rankingByTab: Map<String, RankingPage> = emptyMap(),
    val opsByTab: Map<String, OpsPage> = emptyMap(),
    val loadingTabs: Boolean = true,
    val loadingApps: Boolean = false,
    val error: String? = null,
    val errorIsNetwork: Boolean = false,
    val selectedApp: StoreApp? = null,
    val searchQuery: String = "",
    val searchResults: List<StoreApp> = emptyList(),
    val recommendApps: List<StoreApp> = emptyList(),
    val searching: Boolean = false,
    val searchNoResult: Boolean = false,
    val downloads: Map<String, DownloadProgress> = emptyMap(),
    /** 已下载 APK 的包名，等待安装 */
    val readyApkPackages: Set<String> = emptySet(),
    val installedVersions: Map<String, Long> = emptyMap(),
    val detailStack: List<StoreApp> = emptyList(),
    val detailOriginScreen: StoreScreen = StoreScreen.MARKET,
    val mineApps: List<MineApp> = emptyList(),
    val mineAppsReady: Boolean = false,
    val revision: Long = 0,
) {
    /**
     * getOrNull turns an out-of-range index, including any index while tabs is still empty, into
     * null, so the three getters below fall back to an empty list or null instead of throwing.
     */
    val selectedTab: StoreTab? get() = tabs.getOrNull(selectedTabIndex)
    val selectedTabApps: List<StoreApp> get() = selectedTab?.let { appsByTab[it.code] } ?: emptyList()
    val selectedTabOps: OpsPage? get() = selectedTab?.let { opsByTab[it.code] }
    val selectedTabRanking: RankingPage? get() = selectedTab?.let { rankingByTab[it.code] }

    /**
     * Priority order: any download entry for the package wins, then a missing installed version
     * picks PENDING_INSTALL or NOT_INSTALLED, and only then are versions compared. Example:
     * installed 5 and versionCode 7 gives UPDATE, while installed 7 or 8 gives INSTALLED.
     */
    fun getAppState(app: StoreApp): StoreAppState {
        val download = downloads[app.packageName]
        // The installing flag on the same download entry splits the install phase from the
        // download phase.
        if (download != null) return if (download.installing) StoreAppState.INSTALLING else StoreAppState.DOWNLOADING
        val installedVersion = installedVersions[app.packageName]
        return if (installedVersion == null) {
            if (app.packageName in readyApkPackages) StoreAppState.PENDING_INSTALL else StoreAppState.NOT_INSTALLED
        } else if (app.versionCode > installedVersion) StoreAppState.UPDATE
        else StoreAppState.INSTALLED
    }

    /**
     * Only DOWNLOADING yields text; every other state maps to an empty string.
     */
    fun installLabel(app: StoreApp): String = when (getAppState(app)) {
        StoreAppState.NOT_INSTALLED -> ""
        StoreAppState.PENDING_INSTALL -> ""
        StoreAppState.DOWNLOADING -> {
            // getAppState already found an entry here, so the 0 fallback only satisfies the
            // nullable type; progress 42 renders as "42%".
            val p = downloads[app.packageName]?.progress ?: 0
            "$p%"
        }
        StoreAppState.INSTALLING -> ""
        StoreAppState.INSTALLED -> ""
        StoreAppState.UPDATE -> ""
    }

    /**
     * Lists all 25 constructor properties in declaration order, and a newly added property shows
     * up only if it is appended here by hand.
     */
    override fun toString(): String =
        "StoreState(screen=" + screen + ", agreementAccepted=" + agreementAccepted + ", tabs=" + tabs +
            ", selectedTabIndex=" + selectedTabIndex + ", appsByTab=" + appsByTab + ", rankingByTab=" + rankingByTab +
            ", opsByTab=" + opsByTab + ", loadingTabs=" + loadingTabs + ", loadingApps=" + loadingApps + ", error=" + error +
            ", errorIsNetwork=" + errorIsNetwork + ", selectedApp=" + selectedApp + ", searchQuery=" + searchQuery +
            ", searchResults=" + searchResults + ", recommendApps=" + recommendApps + ", searching=" + searching +
            ", searchNoResult=" + searchNoResult + ", downloads=" + downloads + ", readyApkPackages=" + readyApkPackages +
            ", installedVersions=" + installedVersions + ", detailStack=" + detailStack +
            ", detailOriginScreen=" + detailOriginScreen + ", mineApps=" + mineApps + ", mineAppsReady=" + mineAppsReady +
            ", revision=" + revision + ")"
}
