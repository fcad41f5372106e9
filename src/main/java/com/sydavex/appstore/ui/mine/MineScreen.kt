/*
 * Shows installed apps as a grid of square cards in a vertical scroll view, under a title and an
 * empty-state message, with D-pad focus handled by a FocusNavigator. setApps stores the list.
 * layoutCards reuses or creates row and card views so that cards[i] matches apps[i], and
 * rebuildFocusGrid registers one node per card with a redirect or boundary action for each
 * direction. Focusing a card animates it into view. A long press or MENU opens a pin and uninstall
 * menu; uninstall saves its index and count in preferences so the next setApps can move focus to a
 * nearby card or out through onOverstepLeft.
 */
package com.sydavex.appstore.ui.mine

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.cache.AppStorePrefs
import app.log.AppLogger as Logger
import app.store2.MineApp
import app.store2.isPositive
import app.store2.previousIndex
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.focus.FocusNavigator
import kotlin.math.abs

@Suppress("UNUSED_PARAMETER")
class MineScreen(
    context: Context,
    private val preferences: AppStorePrefs,
    private val iconLoader: (String) -> Drawable?,
    private val onAppClicked: (MineApp) -> Unit,
    private val onPin: (MineApp) -> Unit,
    private val onUninstall: (MineApp) -> Unit,
) : FrameLayout(context) {
    /**
     * Called when focus leaves the grid to the left, on BACK, and after an uninstall leaves no
     * card to focus; while it is null those events do nothing.
     */
    var onOverstepLeft: (() -> Unit)? = null

    private val titleView = TextView(context)
    private val emptyView = TextView(context)
    private val contentLayout = LinearLayout(context)
    private val resultScroll = ResultScrollView(context)
    private val rowContainer = LinearLayout(context)
    /**
     * Cards bound in the last layout pass, in the same order as apps, so a card's position is the
     * index used in node ids "app_i"; the list is cleared and refilled on every layoutCards call.
     */
    private val cards = mutableListOf<MineAppCardView>()
    private var apps: List<MineApp> = emptyList()
    /**
     * Non-null only while the card menu is open; cleared by dismissMenu and by the dialog's own
     * dismiss callback.
     */
    private var actionMenu: AnchoredActionDialog? = null

    private var focusManager: FocusNavigator? = null

    /**
     * Kept so that a new scroll can cancel the running one, and two animators never drive scrollY
     * at the same time.
     */
    private var scrollAnimator: ObjectAnimator? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Clipping is turned off here and on the inner containers so that children can draw
        // outside their own bounds.
        clipChildren = false
        clipToPadding = false

        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.setPadding(0, 76, 0, 48)
        contentLayout.clipChildren = false
        contentLayout.clipToPadding = false

        ViewShaker.styleTextView(titleView, 36f, Color.WHITE, true)
        titleView.includeFontPadding = false
        titleView.text = "我的应用"

        ViewShaker.styleTextView(emptyView, 30f, 0xB3FFFFFF.toInt(), maxLines = 2)
        emptyView.gravity = Gravity.CENTER
        emptyView.text = "还没有安装第三方应用"
        emptyView.visibility = GONE

        rowContainer.orientation = LinearLayout.VERTICAL
        rowContainer.clipChildren = false
        rowContainer.clipToPadding = false

        resultScroll.isVerticalScrollBarEnabled = false
        resultScroll.isFocusable = false
        resultScroll.clipChildren = false
        resultScroll.clipToPadding = false
        resultScroll.setPadding(48, 8, 48, 48)
        resultScroll.addView(rowContainer)

        contentLayout.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = 48
            topMargin = 8
            bottomMargin = 16
        })
        contentLayout.addView(emptyView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120).apply {
            bottomMargin = 20
        })
        // Zero height with weight 1 makes the scroll view take whatever vertical space is left
        // after the title and the empty message.
        contentLayout.addView(resultScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        addView(contentLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The navigator is created before any app is bound, so this first rebuild sees an empty
        // card list and registers no nodes.
        initFocusGrid()
    }

    /**
     * Sizes for one layout pass; the cards are square because calculateLayoutMetrics gives width
     * and height the same value.
     */
    private data class LayoutMetrics(
        val cardWidth: Int,
        val cardHeight: Int,
        val cardRightMargin: Int,
        val leftPadding: Int,
        val columns: Int,
    )

    /**
     * Returns the position in cards of the card that is focused or contains the focused view, or
     * -1 when focus is outside the grid.
     */
    private fun findFocusedIndex(): Int {
        val focused = findFocus()
        cards.forEachIndexed { index, card ->
            if (card === focused || card.hasFocus()) {
                return index
            }
        }
        return -1
    }

    private fun isTvMode(): Boolean = TvScreenScaler.isLargeScreen(context)

    /**
     * Must match the column count in calculateLayoutMetrics, because the focus grid computes rows
     * and neighbours from this value while the cards are placed using the metrics.
     */
    private fun getColumnCount(): Int {
        return if (isTvMode()) 7 else 5
    }

    private fun getScaledWidth(): Int {
        return TvScreenScaler.getScreenDesignWidth(context)
    }

    /**
     * On large screens the card size comes from the design width. With a width of 1920: 1920 - 270
     * = 1650, minus 2 * 36 of padding and 6 * 24 of gaps gives 1434, so cards are 1434 / 7 = 204
     * px, and the 6 px remainder plus 36 becomes the left padding of 42. Other screens use fixed
     * 282 px cards in 5 columns with 28 px left padding.
     */
    private fun calculateLayoutMetrics(): LayoutMetrics {
        val scaledWidth = getScaledWidth()
        val isTv = isTvMode()
        val columns = if (isTv) 7 else 5
        val endPadding = if (isTv) 36 else 28
        val rightMargin = if (isTv) 24 else 36

        val cardSize: Int
        val leftPadding: Int
        if (isTv) {
            val tvScaledWidth = scaledWidth - 270
            val contentWidth = tvScaledWidth - endPadding * 2 - (columns - 1) * rightMargin
            // Cards never shrink below 180 px; when that floor applies, the columns overrun
            // contentWidth and maxOf keeps the left padding at endPadding.
            cardSize = (contentWidth / columns).coerceAtLeast(180)
            leftPadding = maxOf(0, contentWidth - cardSize * columns) + endPadding
        } else {
            cardSize = 282
            leftPadding = 28
        }

        return LayoutMetrics(
            cardWidth = cardSize,
            cardHeight = cardSize,
            cardRightMargin = rightMargin,
            leftPadding = leftPadding,
            columns = columns,
        )
    }

    /**
     * Scrolls by the smallest amount that puts the card fully inside the viewport with a 20 px
     * margin, clamped to the scrollable range.
     */
    private fun scrollCardIntoView(card: View) {
        val availableHeight = resultScroll.height - resultScroll.paddingTop - resultScroll.paddingBottom
        if (availableHeight <= 0) return

        // When all rows fit in the viewport there is nothing to scroll, so any leftover offset is
        // reset at once without animation.
        val maxScrollY = (rowContainer.height - availableHeight).coerceAtLeast(0)
        if (maxScrollY == 0) {
            if (resultScroll.scrollY != 0) {
                scrollAnimator?.cancel()
                scrollAnimator = null
                resultScroll.scrollTo(0, 0)
            }
            return
        }

        // card.top is relative to its row, so the tops of its parents are added up to rowContainer
        // to get the card's position in the scrolled content.
        var cardTop = card.top
        var current: View? = card.parent as? View
        while (current != null && current !== rowContainer) {
            cardTop += current.top
            current = current.parent as? View
        }
        val cardBottom = cardTop + card.height
        val scrollY = resultScroll.scrollY
        val padding = 20
        val visibleTop = scrollY + padding
        val visibleBottom = scrollY + availableHeight - padding

        if (cardTop >= visibleTop && cardBottom <= visibleBottom) return

        // Example: viewport 600 and scrollY 0, with a card top of 560 and height 282. Its bottom,
        // 842, is past the visible bottom of 580, so the target is 842 + 20 - 600 = 262 before
        // clamping.
        val target = when {
            cardTop < visibleTop -> (cardTop - padding).coerceIn(0, maxScrollY)
            cardBottom > visibleBottom -> (cardBottom + padding - availableHeight).coerceIn(0, maxScrollY)
            else -> scrollY
        }

        // Shifts under 8 px are skipped, so small offsets never start an animation.
        if (abs(target - scrollY) < 8) return

        animateScrollTo(target)
    }

    /**
     * Does nothing if a menu is already open or if the index has no app or no card.
     */
    private fun showCardMenu(index: Int) {
        if (actionMenu?.isShowing == true) return
        val app = apps.getOrNull(index) ?: return
        val anchor = cards.getOrNull(index) ?: return
        dismissMenu()
        val actions = mutableListOf<AnchoredActionDialog.ManageAction>()
        val isTv = isTvMode()
        // The pin action is offered only outside large-screen mode, and only when index.isPositive
        // holds.
        if (!isTv && index.isPositive) {
            actions += AnchoredActionDialog.ManageAction("置顶") { onPin(app) }
        }
        actions += AnchoredActionDialog.ManageAction(if (isTv) "删除应用" else "卸载应用") {
            // The index and count are saved before onUninstall runs, so the next setApps call can
            // pick where focus lands once the list has shrunk.
            preferences.saveUninstallProgress(index, apps.size)
            if (Logger.isEnabled(Log.VERBOSE)) {
                val tag = "mine-focus".takeUnless { it.isBlank() } ?: "XileAppStore"
                val message = runCatching {
                    "uninstall ${app.packageName} at $index of ${apps.size}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
            onUninstall(app)
        }
        // The dismiss callback clears actionMenu; outside large-screen mode it also returns focus
        // to the card at index, if that card still exists.
        actionMenu = AnchoredActionDialog(context, anchor, actions) {
            actionMenu = null
            if (!isTv) {
                cards.getOrNull(index)?.requestFocus()
            }
        }
        actionMenu?.show()
    }

    /**
     * Replaces every node in the GRID zone with one node per visible card, in row-major order: up
     * and down move by one row of columns, left and right move by one card.
     */
    private fun rebuildFocusGrid() {
        val manager = focusManager ?: return
        manager.removeZone("GRID")

        val columns = getColumnCount()
        cards.forEachIndexed { i, view ->
            if (view.visibility != View.VISIBLE) return@forEachIndexed

            // Focusing a first-row card scrolls to the top. Other cards are scrolled into view,
            // deferred with post when the card has not been measured yet, because
            // scrollCardIntoView reads its height.
            val scrollAction: () -> Unit = {
                val row = i / columns
                if (row == 0) {
                    animateScrollTo(0, fast = false)
                } else {
                    if (view.height > 0) {
                        scrollCardIntoView(view)
                    } else {
                        view.post { scrollCardIntoView(view) }
                    }
                }
            }

            manager.registerNode("app_$i", "GRID", view, onFocus = scrollAction)

            if (i - columns >= 0) {
                manager.setRedirect("app_$i", View.FOCUS_UP) { "app_${i - columns}" }
            } else {
                manager.setHitBoundaryAction("app_$i", View.FOCUS_UP) { ViewShaker.shake(it) }
            }

            val downIdx = i + columns
            // lastRowStart is the index of the first card in the last row. Example with 5 columns
            // and 12 cards: lastRowStart is 10. Card 7 has no card below it (index 12), so DOWN goes
            // to the last card, 11, while cards 10 and 11 hit the boundary and shake.
            val lastRowStart = ((cards.size - 1) / columns) * columns
            if (downIdx < cards.size && cards[downIdx].visibility == VISIBLE) {
                manager.setRedirect("app_$i", View.FOCUS_DOWN) { "app_$downIdx" }
            } else if (i < lastRowStart && cards.isNotEmpty()) {
                manager.setRedirect("app_$i", View.FOCUS_DOWN) { "app_${cards.lastIndex}" }
            } else {
                manager.setHitBoundaryAction("app_$i", View.FOCUS_DOWN) { ViewShaker.shake(it) }
            }

            // The first column hands LEFT to onOverstepLeft instead of wrapping to the end of the
            // row above.
            if (i % columns == 0) {
                manager.setHitBoundaryAction("app_$i", View.FOCUS_LEFT) { onOverstepLeft?.invoke() }
            } else {
                manager.setRedirect("app_$i", View.FOCUS_LEFT) { "app_${i - 1}" }
            }

            // The last column and the final card end RIGHT with a boundary action; every other
            // card moves to the next card in the same row.
            if (i % columns >= columns - 1 || i == cards.lastIndex) {
                manager.setHitBoundaryAction("app_$i", View.FOCUS_RIGHT) { ViewShaker.requestFocusOn(it) }
            } else {
                manager.setRedirect("app_$i", View.FOCUS_RIGHT) { "app_${i + 1}" }
            }
        }
    }

    /**
     * Animates resultScroll's scrollY from its current value to target over 80 ms, or 50 ms when
     * fast, cancelling any scroll already running; a target equal to the current offset does
     * nothing.
     */
    private fun animateScrollTo(target: Int, fast: Boolean = false) {
        if (resultScroll.scrollY == target) return
        scrollAnimator?.cancel()
        scrollAnimator = ObjectAnimator.ofInt(resultScroll, "scrollY", resultScroll.scrollY, target).apply {
            duration = if (fast) 50L else 80L
            interpolator = DecelerateInterpolator(1.3f)
            start()
        }
    }

    private fun sendRebindEvent(index: Int) {
        // Used after a relayout, to focus the card that now shows the package that was focused
        // before.
        focusManager?.focusByReason("mine_rebind", "app_$index")
    }

    private fun sendUninstallEvent(index: Int) {
        focusManager?.focusByReason("mine_uninstall", "app_$index")
    }

    private fun sendOverstepEvent() {
        onOverstepLeft?.invoke()
    }

    /**
     * Hides unused views with GONE rather than removing them. The padding and the title's left
     * margin are reset on each call so they follow the current screen mode.
     */
    private fun layoutCards(list: List<MineApp>) {
        val metrics = calculateLayoutMetrics()
        val isTv = isTvMode()
        contentLayout.setPadding(0, 76, 0, 48)
        if (isTv) {
            resultScroll.setPadding(metrics.leftPadding, 8, 36, 48)
        } else {
            resultScroll.setPadding(48, 8, 48, 48)
        }
        val titleParams = titleView.layoutParams as? LinearLayout.LayoutParams
        val nextTitleLeftMargin = if (isTv) metrics.leftPadding else 48
        if (titleParams != null && titleParams.leftMargin != nextTitleLeftMargin) {
            titleParams.leftMargin = nextTitleLeftMargin
            titleView.layoutParams = titleParams
        }

        val columns = metrics.columns
        // Ceiling division: 12 apps in 5 columns give 3 rows, and the last row holds 2 cards.
        val rowCount = (list.size + columns - 1) / columns
        cards.clear()

        for (rowIndex in 0 until rowCount) {
            val rowLayout = if (rowIndex < rowContainer.childCount) {
                (rowContainer.getChildAt(rowIndex) as LinearLayout).also { it.visibility = VISIBLE }
            } else {
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                    rowContainer.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }
            }
            val isLastRow = rowIndex == rowCount - 1
            // The last row gets no bottom margin and the last column no right margin, so spacing
            // appears only between cards.
            val bottomMargin = if (isLastRow) 0 else 36

            val start = rowIndex * columns
            val end = minOf(start + columns, list.size)
            val appsInRow = end - start

            for (col in 0 until appsInRow) {
                val appIndex = start + col
                val app = list[appIndex]
                val rightMargin = if (col == columns - 1) 0 else metrics.cardRightMargin

                val card = if (col < rowLayout.childCount) {
                    (rowLayout.getChildAt(col) as MineAppCardView).also { it.visibility = VISIBLE }
                } else {
                    MineAppCardView(context).also {
                        LinearLayout.LayoutParams(metrics.cardWidth, metrics.cardHeight).apply {
                            this.rightMargin = rightMargin
                            this.bottomMargin = bottomMargin
                        }.let { params -> rowLayout.addView(it, params) }
                    }
                }

                // A reused card keeps its old layout params, which are rewritten only when a value
                // differs, because assigning layoutParams requests a new layout.
                val params = card.layoutParams as LinearLayout.LayoutParams
                if (params.width != metrics.cardWidth || params.height != metrics.cardHeight ||
                    params.rightMargin != rightMargin || params.bottomMargin != bottomMargin
                ) {
                    params.width = metrics.cardWidth
                    params.height = metrics.cardHeight
                    params.rightMargin = rightMargin
                    params.bottomMargin = bottomMargin
                    card.layoutParams = params
                }

                card.bind(app.packageName, app.name, iconLoader(app.packageName))
                card.setOnClickListener { onCardClick(app, card) }
                // appIndex is captured for each card, so a long press opens the menu for the app
                // bound at that position in this pass.
                card.setOnLongClickListener { onCardLongClick(appIndex, card) }
                cards += card
            }

            for (i in appsInRow until rowLayout.childCount) {
                rowLayout.getChildAt(i).visibility = View.GONE
            }
        }

        // Rows past the new row count are hidden rather than removed, so a later, longer list can
        // reuse them.
        for (i in rowCount until rowContainer.childCount) {
            rowContainer.getChildAt(i).visibility = View.GONE
        }
    }

    private fun onCardClick(app: MineApp, view: View) {
        onAppClicked(app)
    }

    private fun onCardLongClick(index: Int, view: View): Boolean {
        showCardMenu(index)
        return true
    }

    private fun initFocusGrid() {
        focusManager = FocusNavigator(this, preferences, "mine", debug = true)
        rebuildFocusGrid()
    }

    private fun requestFirstCardFocus() {
        focusManager?.focusByReason("mine", "app_0")
    }

    /**
     * Returns true when the event was consumed. BACK is always consumed: it closes an open menu
     * first, and otherwise calls onOverstepLeft. MENU opens the card menu only on its first press,
     * so holding the key does not reopen it. All other keys go to the focus navigator; for up and
     * down, the focused index before and after the move is logged when logging level 2 is enabled.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (actionMenu?.isShowing == true) {
                dismissMenu()
                return true
            }
            val focus = findFocus()
            if (cards.any { it === focus || it.hasFocus() }) {
                onOverstepLeft?.invoke()
                return true
            }
            onOverstepLeft?.invoke()
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_MENU &&
            event.repeatCount == 0
        ) {
            val idx = findFocusedIndex()
            if (idx >= 0) {
                showCardMenu(idx)
                return true
            }
        }
        // Read before the navigator moves focus, so the log can compare the old and new positions.
        val beforeIndex = findFocusedIndex()
        val handled = focusManager?.onKeyEvent(event, findFocus()) == true
        if (event.action == KeyEvent.ACTION_DOWN &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            val afterIndex = findFocusedIndex()
            val columns = getColumnCount()
            if (Logger.isEnabled(Log.VERBOSE)) {
                val tag = "mine-focus".takeUnless { it.isBlank() } ?: "XileAppStore"
                val message = runCatching {
                    val direction = if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) "UP" else "DOWN"
                    val beforeColumn = if (beforeIndex >= 0) beforeIndex % columns else -1
                    val afterColumn = if (afterIndex >= 0) afterIndex % columns else -1
                    "move $direction from=$beforeIndex(col=$beforeColumn) to=$afterIndex(col=$afterColumn) repeat=${event.repeatCount} count=${apps.size}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
        }
        return handled
    }

    fun isMenuShowing(): Boolean = actionMenu?.isShowing == true

    /**
     * Cancels any scrolling, resets every card to its unfocused look without animation, and closes
     * the menu.
     */
    fun resetCards() {
        scrollAnimator?.cancel()
        cards.forEach { it.applyFocusState(focused = false, animated = false) }
        dismissMenu()
    }

    fun dismissMenu() {
        actionMenu?.dismiss()
        actionMenu = null
    }

    /**
     * The focused card's package is read before relayout, because layoutCards rebinds the same
     * views to new apps. Focus is then restored in this order: the saved uninstall position,
     * mapped through previousIndex, if it falls inside the new list; onOverstepLeft if that index
     * is negative; otherwise the card that now shows the previously focused package. Each of these
     * runs through post, so it comes after the current relayout work.
     */
    fun setApps(apps: List<MineApp>, requestFocus: Boolean) {
        val focusedCard = cards.firstOrNull { it.hasFocus() }
        val focusedPackageName = focusedCard?.installedPackage
        val restore = preferences.getUninstallProgress()
        this.apps = apps
        // The empty message is shown only when requestFocus is true and the list is empty.
        emptyView.visibility = if (requestFocus && apps.isEmpty()) VISIBLE else GONE
        layoutCards(apps)
        rebuildFocusGrid()
        val restoredIndex = restore?.let { (current, total) -> previousIndex(current, total) }
        if (restoredIndex != null && restoredIndex >= 0 && restoredIndex < apps.size) {
            if (Logger.isEnabled(Log.VERBOSE)) {
                val tag = "mine-focus".takeUnless { it.isBlank() } ?: "XileAppStore"
                val message = runCatching {
                    "restore after uninstall index=$restoredIndex count=${apps.size}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
            post { sendUninstallEvent(restoredIndex) }
        } else if (restoredIndex != null && restoredIndex < 0) {
            if (Logger.isEnabled(Log.VERBOSE)) {
                val tag = "mine-focus".takeUnless { it.isBlank() } ?: "XileAppStore"
                val message = runCatching {
                    "restore after uninstall: no apps, back to sidebar"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
            post { sendOverstepEvent() }
        } else if (focusedPackageName != null) {
            val nextIndex = apps.indexOfFirst { it.packageName == focusedPackageName }
            if (nextIndex >= 0) post { sendRebindEvent(nextIndex) }
        }
    }

    /**
     * Focuses the first visible card directly, then posts a request to the navigator for node
     * app_0.
     */
    fun focusFirstVisibleCard() {
        val first = cards.firstOrNull { it.visibility == VISIBLE }
        first?.requestFocus()
        post { requestFirstCardFocus() }
    }

    companion object
}
