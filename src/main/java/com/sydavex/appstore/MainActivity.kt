/*
 * The launcher Activity. It takes the app's real classes from StoreApplication.component, builds
 * StoreController and every screen inside one TvScreenScaler, renders each StoreState, turns user
 * actions into AppActions and hands each key to the visible screen's handler.
 */
package com.sydavex.appstore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.api.toUserMessage
import app.dialog.InfoDialog
import app.store.StoreController
import app.store2.AppAction
import app.store2.AppUpgradeInfo
import app.store2.MineApp
import app.store2.StoreApp
import app.store2.StoreContactConfig
import app.store2.StoreState
import app.text.ToastHelper
import com.sydavex.appstore.app.StoreApplication
import com.sydavex.appstore.data.InstalledAppObserver
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.domain.StoreScreen
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.agreement.AgreementOverlay
import com.sydavex.appstore.ui.common.StateOverlay
import com.sydavex.appstore.ui.detail.DetailScreen
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.TouchModeTracker
import com.sydavex.appstore.ui.market.AppCardView
import com.sydavex.appstore.ui.market.OpsPanel
import com.sydavex.appstore.ui.market.RankingPanel
import com.sydavex.appstore.ui.market.SidebarButton
import com.sydavex.appstore.ui.market.TabItemView
import com.sydavex.appstore.ui.mine.MineScreen
import com.sydavex.appstore.ui.search.SearchScreen
import icons.LucideIcons
import java.util.concurrent.Executors

/**
 * Data flows one way: views call send, the controller calls render with each StoreState, and shown
 * keeps the last state so render can diff against it.
 */
class MainActivity : Activity() {
    /**
     * Read on every access; the Application must be a StoreApplication or the cast throws.
     */
    private val component get() = (application as StoreApplication).component
    private val prefs get() = component.prefs
    /**
     * Runs only the contact fetch in showAbout, off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Assigned first thing in onCreate; mineScreen reads it, so that lazy must not be touched
     * before then.
     */
    private lateinit var observer: InstalledAppObserver
    private lateinit var controller: StoreController

    private val root by lazy { FrameLayout(this).apply { setBackgroundColor(0xFF0B1220.toInt()) } }
    private val navigator by lazy { FocusNavigator(root, prefs, "market", false) }
    private val market by lazy { LinearLayout(this) }
    private val leftColumn by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 48, 24, 48) } }
    private val content by lazy { FrameLayout(this) }
    private val sideButtons = LinkedHashMap<String, SidebarButton>()
    private val tabViews = ArrayList<TabItemView>()
    private val gridCards = ArrayList<AppCardView>()
    /**
     * The list the grid was last built for, compared by equality to skip rebuilding.
     */
    private var gridApps: List<StoreApp>? = null
    private val grid by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 76, 36, 48) } }
    private val gridScroll by lazy { ScrollView(this).apply { clipChildren = false; addView(grid) } }
    private val opsPanel by lazy { OpsPanel(this, prefs, { app, openApp -> send(AppAction.AppClicked(app, openApp)) }, ::focusSelectedTab) }
    private val rankingPanel by lazy {
        RankingPanel(this, prefs, { send(AppAction.AppClicked(it)) }, ::focusSelectedTab).apply {
            // Finds the tab whose code equals the column id; an id with no tab (index -1) sends
            // nothing.
            onCategoryClicked = { column ->
                shown?.tabs?.indexOfFirst { it.code == column.id }?.takeIf { it >= 0 }?.let { send(AppAction.TabSelected(it)) }
            }
        }
    }
    private val searchScreen by lazy {
        SearchScreen(this, prefs, { send(AppAction.SearchQueryChanged(it)) }, { send(AppAction.SearchSubmit) },
            { send(AppAction.AppClicked(it)) }, { send(AppAction.Back) }).apply { onOverstepLeft = { sideButtons["search"]?.requestFocus() } }
    }
    private val mineScreen by lazy {
        MineScreen(this, prefs, observer::loadIcon, { observer.launchApp(it.packageName) },
            { send(AppAction.PinMineApp(it.packageName)) }, { uninstall(it.packageName) })
            .apply { onOverstepLeft = { sideButtons["mine"]?.requestFocus() } }
    }
    private val detailScreen by lazy {
        DetailScreen(this, prefs, { send(AppAction.Back) }, { send(AppAction.DownloadClicked(it)) }, { send(AppAction.OpenDetail(it)) })
    }
    private val stateOverlay by lazy {
        StateOverlay(this).apply {
            onRetry = { send(AppAction.Retry) }
            onOverstepLeft = ::focusSelectedTab
        }
    }
    private var agreement: AgreementOverlay? = null
    private var aboutDialog: InfoDialog? = null
    private var shown: StoreState? = null
    /** What MineScreen was last given: it is given a list only when that changes. */
    private var mineList: Pair<List<MineApp>, Boolean>? = null
    /**
     * Makes the upgrade request happen once per Activity instance.
     */
    private var upgradeChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A change in installed apps updates their versions in the state and reloads the Mine
        // list.
        observer = InstalledAppObserver(this) { versions ->
            send(AppAction.InstalledAppsChanged(versions))
            requestMineApps()
        }
        // The stored agreement flag is passed in, so an earlier acceptance is known when the
        // controller is built.
        controller = StoreController(this, component.repository, component.downloader, prefs,
            agreed = prefs.isAgreementAccepted(), launchApp = observer::launchApp)
        // The views must exist before any render; the listener is set before start so states
        // emitted from start are rendered.
        buildMarket()
        setContentView(TvScreenScaler(this).apply {
            isActivityRoot = true
            onBackGesture = { send(AppAction.Back) }
            setContent(root)
        })
        observer.startObserving()
        controller.setStateListener(::render)
        controller.start()
    }

    override fun onDestroy() {
        observer.stopObserving()
        controller.shutdown()
        aboutDialog?.dismissSafely()
        // isFinishing is false when the Activity is destroyed for a configuration change, so the
        // pending install runs only on a real exit.
        if (isFinishing) component.upgradeManager.installOnExit()
        // shutdown still lets a queued contact fetch finish; showAbout's callback checks
        // isFinishing for that case.
        worker.shutdown()
        super.onDestroy()
    }

    private fun send(action: AppAction) = controller.onEvent(action)

    private fun buildMarket() {
        // Each key doubles as a focus node id and is compared in render with the lowercased
        // StoreScreen name, so it must match SEARCH, MINE or ABOUT.
        listOf(Triple("search", LucideIcons.search, "搜索"), Triple("mine", LucideIcons.mine, "我的"),
            Triple("about", LucideIcons.about, "关于")).forEach { (key, icon, label) ->
            val button = SidebarButton(this).apply {
                setContent(icon, label, 24)
                setOnClickListener {
                    when (key) {
                        "search" -> send(AppAction.OpenSearch)
                        "mine" -> { send(AppAction.OpenMine); requestMineApps() }
                        else -> send(AppAction.OpenAbout)
                    }
                }
            }
            sideButtons[key] = button
            leftColumn.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, 88).apply { bottomMargin = 12 })
            navigator.registerNode(key, "SIDEBAR", button)
            // RIGHT at the column's edge moves into whatever page is visible.
            navigator.setHitBoundaryAction(key, View.FOCUS_RIGHT) { focusContent() }
        }
        market.addView(leftColumn, LinearLayout.LayoutParams(270, MATCH_PARENT))
        // All tab pages and the state overlay share one frame and start hidden; show() makes one
        // visible at a time.
        listOf(opsPanel, rankingPanel, gridScroll, searchScreen, mineScreen, stateOverlay).forEach {
            it.visibility = View.GONE
            content.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        market.addView(content, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        root.addView(market, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Detail sits on root above the market rather than in content, so it can cover the left
        // column too.
        detailScreen.visibility = View.GONE
        root.addView(detailScreen, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun render(state: StoreState) {
        val previous = shown
        // shown is updated first, so callbacks fired during this render read the new state.
        shown = state
        renderAgreement(state)
        // The upgrade check waits for accepted terms and runs once.
        if (state.agreementAccepted && !upgradeChecked) {
            upgradeChecked = true
            component.upgradeManager.requestUpgradeInfo { result -> result.getOrNull()?.let(::applyUpgrade) }
        }
        val screen = state.screen
        // The market is hidden on DETAIL and AGREEMENT; on ABOUT it stays under the dialog.
        market.visibility = if (screen == StoreScreen.DETAIL || screen == StoreScreen.AGREEMENT) View.GONE else View.VISIBLE
        detailScreen.visibility = if (screen == StoreScreen.DETAIL) View.VISIBLE else View.GONE
        // Tab views are rebuilt only when the tab list changes; otherwise the next line only
        // rebinds selection.
        if (previous?.tabs != state.tabs) renderTabs(state)
        tabViews.forEachIndexed { i, tabView -> tabView.tab?.let { tabView.bind(it, i, i == state.selectedTabIndex) } }
        // Highlights a sidebar button only on SEARCH, MINE or ABOUT; MARKET and DETAIL highlight
        // none.
        sideButtons.forEach { (key, button) -> button.setSelectedBtn(key == screen.name.lowercase()) }
        when (screen) {
            StoreScreen.DETAIL -> detailScreen.bindState(state)
            StoreScreen.SEARCH -> {
                show(searchScreen)
                // Entering from the market resets and animates; returning from DETAIL keeps the
                // query and restores focus after binding.
                if (previous?.screen != StoreScreen.SEARCH && previous?.screen != StoreScreen.DETAIL) {
                    searchScreen.reset()
                    searchScreen.playEntranceAnimation()
                    searchScreen.requestInitialFocus()
                }
                searchScreen.bindState(state)
                if (previous?.screen == StoreScreen.DETAIL) searchScreen.restoreFocus()
            }
            StoreScreen.MINE -> {
                show(mineScreen)
                // Pairing the list with its ready flag calls setApps only when either changes.
                val list = state.mineApps to state.mineAppsReady
                if (list != mineList) {
                    mineList = list
                    mineScreen.setApps(list.first, list.second)
                }
                // Posted so focus is placed after the screen has been laid out.
                if (previous?.screen != StoreScreen.MINE) mineScreen.post { mineScreen.focusFirstVisibleCard() }
            }
            else -> renderTab(state, previous)
        }
        // The dialog opens only on the transition into ABOUT, not on every render while it stays
        // there.
        if (screen == StoreScreen.ABOUT && previous?.screen != StoreScreen.ABOUT) showAbout()
    }

    private fun renderAgreement(state: StoreState) {
        // The overlay is created once on entering AGREEMENT; accepting saves the flag before the
        // action is sent, and declining also finishes the Activity.
        if (state.screen == StoreScreen.AGREEMENT && agreement == null) {
            agreement = AgreementOverlay(this, prefs, {
                prefs.setAgreementAccepted(true)
                send(AppAction.AcceptAgreement)
            }, {
                send(AppAction.DeclineAgreement)
                finish()
            }).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        } else if (state.screen != StoreScreen.AGREEMENT && agreement != null) {
            root.removeView(agreement)
            agreement = null
        }
    }

    private fun renderTabs(state: StoreState) {
        // Old tab views and their TABS zone go before re-adding, so ids tab_0, tab_1… always match
        // the current list.
        tabViews.forEach { leftColumn.removeView(it) }
        tabViews.clear()
        navigator.removeZone("TABS")
        state.tabs.forEachIndexed { i, tab ->
            val tabView = TabItemView(this).apply {
                bind(tab, i, i == state.selectedTabIndex)
                setOnClickListener { send(AppAction.TabSelected(i)) }
            }
            tabViews += tabView
            leftColumn.addView(tabView, LinearLayout.LayoutParams(MATCH_PARENT, 88).apply { topMargin = if (i == 0) 36 else 12 })
            navigator.registerNode("tab_$i", "TABS", tabView)
            navigator.setHitBoundaryAction("tab_$i", View.FOCUS_RIGHT) { focusContent() }
        }
        // Focus left on the sidebar by default moves to the selected tab once there are tabs.
        root.post { if (root.findFocus().let { it == null || it is SidebarButton }) navigator.focusByReason("tabs", "tab_${shown?.selectedTabIndex ?: 0}") }
    }

    /** The selected tab's page, by its layout, with the loading, error and empty states over it. */
    private fun renderTab(state: StoreState, previous: StoreState?) {
        val tab = state.selectedTab
        val ops = state.selectedTabOps
        val ranking = state.selectedTabRanking
        val apps = state.selectedTabApps
        // empty is three-valued: null when no page has data yet, which allows the loading state,
        // or whether the shown page is empty.
        val empty = when {
            tab?.layout == AppCardLayout.RANKING && ranking != null -> { show(rankingPanel); rankingPanel.bind(ranking, state); ranking.isEmpty }
            (tab?.layout == AppCardLayout.POSTER || tab?.layout == AppCardLayout.OPEN_APP) && ops != null -> {
                show(opsPanel); opsPanel.bindPage(ops, state); ops.isEmpty
            }
            // A grid is shown only once appsByTab has an entry for the tab, even an empty list.
            tab != null && state.appsByTab.containsKey(tab.code) -> { show(gridScroll); renderGrid(state, tab.layout, apps); apps.isEmpty() }
            else -> { show(null); null }
        }
        when {
            // An error outranks loading and empty; the last argument is true only when the
            // previous state had no error.
            state.error != null -> stateOverlay.showError(state.error, true, previous?.error == null)
            // Loading is shown only while no page is showing.
            empty == null && (state.loadingTabs || state.loadingApps) -> stateOverlay.showLoadingDelayed()
            empty == true -> stateOverlay.showEmpty("暂无应用")
            else -> stateOverlay.hide()
        }
        // The overlay stays visible on error or when the page is missing or empty; with data and
        // no error (empty false) it is GONE.
        stateOverlay.visibility = if (stateOverlay.isError() || empty != false) View.VISIBLE else View.GONE
        // Coming back from detail puts focus back into the page.
        if (previous?.screen == StoreScreen.DETAIL) focusContent()
    }

    /** The compact layout: a grid of app cards, 6 a row, rebuilt only when the list changes. */
    private fun renderGrid(state: StoreState, layout: AppCardLayout, apps: List<StoreApp>) {
        // Rebuilding clears the GRID zone, so node ids always run from app_0 in list order.
        if (gridApps != apps) {
            gridApps = apps
            grid.removeAllViews()
            gridCards.clear()
            navigator.removeZone("GRID")
            // Rows of six: 14 apps give rows of 6, 6 and 2, with ids app_0 to app_13 across rows.
            apps.chunked(6).forEach { rowApps ->
                val row = LinearLayout(this).apply { clipChildren = false }
                rowApps.forEach { app ->
                    val index = gridCards.size
                    val card = AppCardView(this).apply { setOnClickListener { send(AppAction.AppClicked(app)) } }
                    gridCards += card
                    row.addView(card, LinearLayout.LayoutParams(236, 300).apply { rightMargin = 24; bottomMargin = 28 })
                    navigator.registerNode("app_$index", "GRID", card)
                }
                grid.addView(row)
            }
        }
        // Every render rebinds the cards to refresh status and progress; indices line up because
        // cards are rebuilt whenever apps changes.
        gridCards.forEachIndexed { i, card ->
            val app = apps[i]
            // An app with no download entry is bound with progress 0.
            card.bind(app, layout, state.getAppState(app), state.downloads[app.packageName]?.progress ?: 0)
        }
    }

    private fun show(page: View?) {
        // The state overlay is left out; renderTab sets its visibility itself.
        listOf(opsPanel, rankingPanel, gridScroll, searchScreen, mineScreen).forEach {
            it.visibility = if (it === page) View.VISIBLE else View.GONE
        }
        // The loading, error and empty states belong to the tab pages.
        if (page === searchScreen || page === mineScreen) stateOverlay.visibility = View.GONE
    }

    private fun focusSelectedTab(): Boolean {
        // Panel focus visuals are cleared before focus moves to the selected tab; the result tells
        // whether focus moved.
        opsPanel.clearAllFocus()
        rankingPanel.clearFocusVisuals()
        return navigator.focusByReason("overstep", "tab_${shown?.selectedTabIndex ?: 0}")
    }

    /** RIGHT from the left column: into the visible page. */
    private fun focusContent() {
        // First match wins: an error's retry button, then the visible page, then the first grid
        // card.
        when {
            stateOverlay.isError() -> stateOverlay.requestRetryFocus()
            searchScreen.visibility == View.VISIBLE -> searchScreen.requestInitialFocus()
            mineScreen.visibility == View.VISIBLE -> mineScreen.focusFirstVisibleCard()
            opsPanel.visibility == View.VISIBLE -> opsPanel.requestInitialFocus()
            rankingPanel.visibility == View.VISIBLE -> { if (!rankingPanel.restoreFocus()) rankingPanel.focusFirstItem() }
            gridCards.isNotEmpty() -> navigator.focusByReason("content", "app_0")
        }
    }

    private fun requestMineApps() {
        // The loaded list is sent with its ready flag set to true.
        observer.requestThirdPartyApps { send(AppAction.MineAppsLoaded(it, true)) }
    }

    private fun uninstall(packageName: String) {
        // ACTION_DELETE with a package: URI opens the system's uninstall prompt.
        startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The contact card: fetched off the main thread and kept, or the kept one when offline. */
    private fun showAbout() {
        worker.execute {
            // A successful fetch is saved; a failed one falls back to the saved config.
            val contact = runCatching { component.apiClient.fetchContact() }
                .onSuccess { prefs.saveContactConfig(it) }
                .getOrElse { prefs.getContactConfig() }
            // The result is dropped if the user has left ABOUT or the Activity is finishing by the
            // time it arrives.
            runOnUiThread { if (shown?.screen == StoreScreen.ABOUT && !isFinishing) showContact(contact) }
        }
    }

    private fun showContact(contact: StoreContactConfig) {
        // Blank fields are dropped and the rest joined one per line.
        val text = listOf(contact.name, contact.subtitle, contact.description, contact.qrHint, contact.qrUrl)
            .filter { it.isNotBlank() }.joinToString("\n")
        aboutDialog = InfoDialog(this, contact.title, text) { send(AppAction.CloseOverlay) }.also { it.showSafely() }
    }

    /** Silent or automatic: download now and install on exit. Prompted: ask, then install. */
    private fun applyUpgrade(info: AppUpgradeInfo) {
        val upgrades = component.upgradeManager
        when {
            // Silent wins; automatic applies only when not prompted, so prompt false with auto
            // allowed also downloads silently, and neither flag does nothing.
            info.isSilentUpgrade || (!info.isPromptUpgrade && info.isAutoUpgradeAllowed) -> {
                upgrades.startSilentDownload(info)
                prefs.setAutoUpgradeScheduled(true)
            }
            info.isPromptUpgrade -> InfoDialog(this, info.title, info.description) {
                // Progress and completion callbacks are ignored here; only a failure shows a
                // toast.
                upgrades.startUpgradeDownload(info, { _, _, _ -> }, {}) { ToastHelper.showPlainToast(this, it.toUserMessage()) }
            }.showSafely()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key leaves touch mode.
        TouchModeTracker.exitTouchMode()
        // Search and Mine get keys only while they hold focus; otherwise the sidebar and grid
        // handling takes them.
        val handled = when (shown?.screen) {
            StoreScreen.AGREEMENT -> agreement?.handleKeyEvent(event) == true
            StoreScreen.DETAIL -> detailScreen.handleKeyEvent(event)
            StoreScreen.SEARCH -> if (searchScreen.hasFocus()) searchScreen.handleKeyEvent(event) else marketKey(event)
            StoreScreen.MINE -> if (mineScreen.hasFocus()) mineScreen.handleKeyEvent(event) else marketKey(event)
            else -> when {
                opsPanel.visibility == View.VISIBLE && opsPanel.hasFocusWithin() -> opsPanel.dispatchKey(event)
                rankingPanel.visibility == View.VISIBLE && rankingPanel.hasFocusWithin() -> rankingPanel.handleKeyEvent(event)
                else -> marketKey(event)
            }
        }
        // An unhandled key falls through to the default dispatch.
        return handled || super.dispatchKeyEvent(event)
    }

    /** The left column and the grid; BACK leaves Search and Mine for the market. */
    private fun marketKey(event: KeyEvent): Boolean {
        // BACK is consumed on down and up but sends Back only on up, so one press leaves once; on
        // MARKET it goes to the navigator.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && shown?.screen != StoreScreen.MARKET) {
            if (event.action == KeyEvent.ACTION_UP) send(AppAction.Back)
            return true
        }
        return navigator.onKeyEvent(event, root.findFocus())
    }
}
