/*
 * Lists every user event and data update the store screen can dispatch as one sealed type, so a
 * `when` over it can be exhaustive; objects carry no data, while the data classes carry the app,
 * index, query or loaded data each event needs.
 */
package app.store2

sealed interface AppAction {
    data object Started : AppAction
    data object Back : AppAction
    data object Retry : AppAction
    data class TabSelected(val index: Int) : AppAction
    /**
     * launchOnCard defaults to false, so plain clicks need only the app.
     */
    data class AppClicked(val app: StoreApp, val launchOnCard: Boolean = false) : AppAction
    data class DownloadClicked(val app: StoreApp) : AppAction
    data object SearchSubmit : AppAction
    data class SearchQueryChanged(val query: String) : AppAction
    data object OpenSearch : AppAction
    data object OpenMine : AppAction
    data object OpenAbout : AppAction
    data object ReenterStore : AppAction
    data object DeclineAgreement : AppAction
    data object AcceptAgreement : AppAction
    data class OpenDetail(val app: StoreApp) : AppAction
    data object CloseOverlay : AppAction
    data class OpenAppDetailById(val appId: String) : AppAction
    data class PinMineApp(val packageName: String) : AppAction
    /**
     * ready is sent with the list, so one action can report both the loaded apps and whether
     * loading has finished.
     */
    data class MineAppsLoaded(val apps: List<MineApp>, val ready: Boolean) : AppAction
    data class InstalledAppsChanged(val versions: Map<String, Long>) : AppAction
    /**
     * progress is nullable, so one action can also report that no progress is present.
     */
    data class DownloadChanged(val progress: DownloadProgress?) : AppAction
}
