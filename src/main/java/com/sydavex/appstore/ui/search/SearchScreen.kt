/*
 * Builds a remote-friendly search page: a left panel with an on-screen keyboard (a clear/delete
 * row above a 6×6 letter and digit grid) edits a query of up to 20 characters, and a right panel
 * shows a scrollable grid of app cards. Each key press updates the query, reports it through
 * onQueryChanged and either submits at once (clear) or after a 300 ms debounce (letters, delete).
 * The host then pushes a StoreState into bindState, which renders results by reusing row and card
 * views. All focus movement is wired explicitly through a FocusNavigator in three zones (ACTIONS,
 * KEYS, GRID). The focusKey and restore fields remember the last focused node so restoreFocus can
 * return to it after the page is rebuilt.
 */
package com.sydavex.appstore.ui.search

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.common.LucideIconView
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.market.AppCardView
import icons.LucideIcons
import kotlin.math.abs
import app.cache.AppStorePrefs
import app.store2.StoreApp
import app.store2.StoreState
import app.ui.style.ViewShaker
import viewclip.ViewClipHelper

/**
 * Host callbacks are the only outward channel: query edits go to onQueryChanged, search requests
 * to onSubmit, card clicks to onAppClicked; onBack is stored but not called anywhere in this
 * class.
 */
class SearchScreen(
    context: Context,
    private val preferences: AppStorePrefs,
    private val onQueryChanged: (String) -> Unit,
    private val onSubmit: () -> Unit,
    private val onAppClicked: (StoreApp) -> Unit,
    private val onBack: () -> Unit
) : FrameLayout(context) {

    /**
     * Called when focus leaves the left edge of the clear key or a first-column key, and when BACK
     * is pressed while no result card has focus.
     */
    var onOverstepLeft: (() -> Unit)? = null

    /**
     * Styled as a box around the icon and input text but never focusable, so the D-pad cannot land
     * on it; a click on it still clears the query.
     */
    private val searchBox = FocusOutlineFrame(context)
    private val leftPanel: LinearLayout
    private val rightPanel: LinearLayout
    private val searchIcon = LucideIconView(context)
    private val searchInput = TextView(context)
    private val keyboardColumn = LinearLayout(context)
    private val emptyHint = TextView(context)
    private val resultGrid = LinearLayout(context)
    /**
     * Scroll position is owned by animateScrollTo and ensureViewVisible; the overrides below widen
     * drawing and suppress the framework's own scroll-on-focus.
     */
    private val resultScrollView = object : ScrollView(context) {
        // Widen the clip so focus outlines of edge cards are not cut off
        override fun dispatchDraw(canvas: Canvas) {
            // The save count is restored after drawing children so the widened clip does not leak
            // into the rest of the canvas.
            val saveCount = canvas.save()
            val overflow = 100f
            // The clip reaches 14 px above the visible top and 100 px beyond the left, right and
            // bottom edges, giving scaled focus outlines room to draw.
            val left = scrollX - overflow
            val top = scrollY - 4f * 3.5f
            val right = scrollX + width + overflow
            val bottom = scrollY + height + 100f
            ViewClipHelper.clipCanvas(canvas, left, top, right, bottom)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saveCount)
        }

        // Scrolling is driven by ensureViewVisible only
        override fun requestChildRectangleOnScreen(
            child: View,
            rectangle: Rect,
            immediate: Boolean
        ): Boolean {
            // Returning false means a newly focused card never makes the ScrollView jump; the
            // card's onFocus callback decides the scroll instead.
            return false
        }
    }
    private val noResultText = TextView(context)
    /**
     * Holds the running scroll animation so a new target, a reset or resetFocusStates can cancel
     * it before starting another.
     */
    private var scrollAnimator: ObjectAnimator? = null
    private var focusNavigator: FocusNavigator? = null
    /**
     * Key of the last focused node, either "key_<label>" or "app_<index>"; used by restoreFocus as
     * a fallback after the package and id match.
     */
    private var focusKey: String? = null
    /**
     * Package and id of the last focused or clicked app; they let restoreFocus find the same app
     * even if its position in the result list changed.
     */
    private var restoreAppPackage: String? = null
    private var restoreAppId: String? = null
    /**
     * Together with lastSignature, used by renderResults to skip a rebuild when neither the list
     * nor any app's state changed; reset clears both so the next render always runs.
     */
    private var lastResults: List<StoreApp>? = null
    private var lastSignature = ""
    /**
     * Maps each key label to its frame in insertion order, so the two action keys come first;
     * wireFocusNavigation looks frames up by these labels.
     */
    private val keyFrames = linkedMapOf<String, FocusOutlineFrame>()
    /**
     * Holds only the cards bound in the latest render, in result order, so a card's position here
     * equals the <n> in its "app_<n>" focus key.
     */
    private val appCards = ArrayList<AppCardView>()
    private var query = ""

    /**
     * buildKeyboard must run before wireFocusNavigation because the latter reads keyFrames; the
     * grid part of navigation starts empty and is filled by later renders.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        clipChildren = false
        clipToPadding = false
        // Large screens get a wider left panel and larger keys; renderResults and buildKeyboard
        // repeat the same choice through isTvMode and isLargeScreen.
        val largeScreen = TvScreenScaler.isLargeScreen(context)
        val leftPanelWidth = if (largeScreen) 638 else 474
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(48, 76, 48, 36)
            clipChildren = false
            clipToPadding = false
        }
        leftPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = ViewShaker.createSolidDrawable(0x24FFFFFF, if (largeScreen) 22f else 18f)
            setPadding(20, 20, 20, 20)
            clipChildren = false
            clipToPadding = false
        }
        val searchBoxHeight = if (largeScreen) 80 else 68
        val searchIconSize = if (largeScreen) 40 else 34
        val inputTextSize = if (largeScreen) 36f else 32f
        searchBox.apply {
            cornerRadiusPx = if (largeScreen) 16f else 14f
            normalBgColor = Color.TRANSPARENT
            focusBgColor = Color.TRANSPARENT
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val searchRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
        }
        searchIcon.setImageResource(LucideIcons.search)
        searchIcon.setColorFilter(0x55FFFFFF)
        ViewShaker.styleTextView(searchInput, inputTextSize, Color.WHITE, true)
        // The hint is built from four spans so alternate parts appear in dim and full white.
        val hint = SpannableStringBuilder()
        appendColoredText(hint, "\u8f93\u5165", 0x55FFFFFF)
        appendColoredText(hint, "\u9996\u5b57\u6bcd", Color.WHITE)
        appendColoredText(hint, "\u6216", 0x55FFFFFF)
        appendColoredText(hint, "\u5168\u62fc", Color.WHITE)
        searchInput.hint = hint
        // A click on the search box runs the same clear logic as the clear key, submitting an
        // empty query only when the query was not already empty.
        searchBox.setOnClickListener { view -> onClearClicked(this, view) }
        searchRow.addView(
            searchIcon,
            LinearLayout.LayoutParams(searchIconSize, searchIconSize).apply {
                leftMargin = if (largeScreen) 20 else 16
            }
        )
        searchRow.addView(
            searchInput,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = 12
                rightMargin = 16
            }
        )
        searchBox.addView(searchRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        keyboardColumn.orientation = LinearLayout.VERTICAL
        keyboardColumn.clipChildren = false
        keyboardColumn.clipToPadding = false
        leftPanel.addView(
            searchBox,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, searchBoxHeight).apply { bottomMargin = 20 }
        )
        leftPanel.addView(keyboardColumn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        buildKeyboard()
        wireFocusNavigation()

        rightPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 0, 0, 0)
            clipChildren = false
            clipToPadding = false
        }
        ViewShaker.styleTextView(emptyHint, 36f, Color.WHITE, true)
        emptyHint.includeFontPadding = false
        emptyHint.text = "\u5927\u5bb6\u90fd\u5728\u641c"
        // Hidden until bindState sees a non-empty query with no results.
        ViewShaker.styleTextView(noResultText, 30f, 0xB3FFFFFF.toInt(), maxLines = 2)
        noResultText.gravity = Gravity.CENTER
        noResultText.visibility = View.GONE
        resultGrid.orientation = LinearLayout.VERTICAL
        resultGrid.clipChildren = false
        resultGrid.clipToPadding = false
        resultGrid.setPadding(0, 0, 0, 0)
        // The scroll view itself is not focusable so D-pad focus goes straight to the cards inside
        // it.
        resultScrollView.isVerticalScrollBarEnabled = false
        resultScrollView.isFocusable = false
        resultScrollView.clipChildren = false
        resultScrollView.clipToPadding = false
        resultScrollView.setPadding(8, 12, 8, 28)
        resultScrollView.addView(resultGrid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        rightPanel.addView(
            emptyHint,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = 8
                bottomMargin = 12
            }
        )
        rightPanel.addView(
            noResultText,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120).apply { bottomMargin = 20 }
        )
        // Weight 1 with height 0 lets the scroll view take whatever height is left below the hint
        // and the no-result text.
        rightPanel.addView(resultScrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(leftPanel, LinearLayout.LayoutParams(leftPanelWidth, LinearLayout.LayoutParams.MATCH_PARENT))
        root.addView(rightPanel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Created on the main looper so the debounced search runs on the UI thread; it is initialized
     * after the init block, whose listeners only touch it when clicked.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Row 0 of the grid, so the delete key's right move lands on the first card, or on nothing
     * when no card is visible.
     */
    private fun firstAppKey(): String? = appKeyForRow(0)

    /**
     * Focuses the "A" key directly (or the first frame if "A" is missing), then repeats the
     * request through the navigator on a later message so its own focus tracking records "key_A".
     */
    fun requestInitialFocus() {
        val target = keyFrames["A"] ?: keyFrames.values.firstOrNull()
        target?.requestFocus()

        post {
            focusNavigator?.focusByReason(
                reason = "search",
                explicitKey = "key_A"
            )
        }
    }


    /**
     * BACK key-down is always consumed here; every other event goes to the navigator together with
     * the currently focused view, and false is returned when no navigator exists.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // BACK press: if a result card has focus, move focus to key_A
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // Checks both hasFocus and identity with findFocus, covering a card that holds focus
            // itself or through a descendant.
            val hasCardFocus = appCards.any { it.hasFocus() || it == findFocus() }
            if (hasCardFocus) {
                for (card in appCards) {
                    card.applyFocusState(focused = false, animated = false)
                }
                // Clearing the restore fields stops restoreFocus from jumping back to the card the
                // user just left with BACK.
                focusKey = "key_A"
                restoreAppPackage = null
                restoreAppId = null
                focusNavigator?.focusByReason("search_back_keys", "key_A")
                return true
            }
            // No card focused: hand over to the overstep-left callback
            invokeOverstepOf(this)
            return true
        }
        return focusNavigator?.onKeyEvent(event, findFocus()) == true
    }

    /**
     * Cancels any scroll and drops the focused look from every key and card without animation;
     * focus itself is not moved.
     */
    fun resetFocusStates() {
        scrollAnimator?.cancel()
        for (frame in keyFrames.values) {
            frame.applyFocusState(focused = false, animated = false)
        }
        for (card in appCards) {
            card.applyFocusState(focused = false, animated = false)
        }
    }

    /**
     * Five columns on large screens, four otherwise; navigation, row mapping and layout all derive
     * from this value.
     */
    private fun columnCount(): Int = if (isTvMode()) 5 else 4

    /**
     * Maps a keyboard row to the card starting that grid row, clamped to the last card. With 5
     * columns and 7 cards, row 2 gives min(10, 6) = 6, so "app_6"; with no visible cards it
     * returns null.
     */
    private fun appKeyForRow(row: Int): String? = when {
        appCards.any { it.visibility == View.VISIBLE } -> "app_${
            (row * columnCount()).coerceAtMost(
                appCards.lastIndex
            )
        }"

        else -> null
    }

    /**
     * Debounce: each call cancels the pending submit and starts a new 300 ms wait, so three quick
     * key presses lead to a single onSubmit 300 ms after the last one.
     */
    private fun scheduleSearch() {
        handler.removeCallbacks(searchRunnable)
        handler.postDelayed(searchRunnable, 300)
    }

    /**
     * Scrolls the result view just enough to show the whole view with a 20 px margin, or resets to
     * the top when the grid fits without scrolling.
     */
    private fun ensureViewVisible(view: View) {
        val padTop = resultScrollView.paddingTop
        val actualVisibleHeight = resultScrollView.height - padTop - resultScrollView.paddingBottom
        // Zero or negative when the scroll view has not been laid out yet; nothing can be computed
        // then.
        if (actualVisibleHeight <= 0) return

        val gridHeight = resultGrid.height
        val scrollRange = (gridHeight - actualVisibleHeight).coerceAtLeast(0)
        // Content no taller than the viewport cannot scroll, so any stale offset is snapped back
        // to 0 without animation.
        if (scrollRange == 0) {
            if (resultScrollView.scrollY != 0) {
                scrollAnimator?.cancel()
                scrollAnimator = null
                resultScrollView.scrollTo(0, 0)
            }
            return
        }

        // Top of the view relative to the result grid
        var top = view.top
        // Sums tops up the parent chain to get the view's offset inside resultGrid, since cards
        // sit inside row LinearLayouts.
        var parent = view.parent as? View
        while (parent != null && parent !== resultGrid) {
            top += parent.top
            parent = parent.parent as? View
        }
        val scrollY = resultScrollView.scrollY
        val viewHeight = view.height
        val bottom = top + viewHeight
        // Example: viewport height 600 with paddings 12 and 28 leaves 560; at scrollY 300 the
        // boundaries are 320 and 840, so a card at top 700 with height 288 (bottom 988) is not
        // fully visible.
        val topBoundary = scrollY + 20
        val bottomBoundary = scrollY + actualVisibleHeight - 20

        val fullyVisible = top >= topBoundary && bottom <= bottomBoundary
        if (fullyVisible) return

        // Continuing the example: the bottom case gives 988 + 20 − 560 = 448, inside a scroll
        // range of 940 for a 1500 px grid, so the target is 448.
        val clamped = when {
            top < topBoundary -> (top - 20).coerceIn(0, scrollRange)
            bottom > bottomBoundary -> (bottom + 20 - actualVisibleHeight).coerceIn(
                0,
                scrollRange
            )

            else -> scrollY
        }
        // Moves shorter than 8 px are skipped to avoid tiny jitter animations; the example's move
        // of 148 px proceeds.
        if (abs(clamped - scrollY) < 8) return

        animateScrollTo(clamped)
    }

    /**
     * Rebuilds the GRID zone from the current appCards so focus keys, up/down/left/right targets
     * and edge actions always match the rendered layout.
     */
    private fun registerGridNodes() {
        val navigator = focusNavigator ?: return
        // Removing the whole zone first drops nodes of cards that vanished after a shorter result
        // list.
        navigator.removeZone("GRID")

        val columns = columnCount()
        appCards.forEachIndexed { index, card ->
            if (card.visibility != View.VISIBLE) {
                return@forEachIndexed
            }

            // Keys use the card's position in appCards, so "app_3" always means the fourth bound
            // card.
            val key = "app_$index"
            // On focus, the card records itself for restoreFocus; first-row cards scroll to the
            // top, others scroll into view, waiting for a post when the card has no height yet.
            navigator.registerNode(
                focusKey = key,
                zone = "GRID",
                frame = card,
                onFocus = {
                    focusKey = key
                    restoreAppPackage = card.app?.packageName
                    restoreAppId = card.app?.id
                    if (index / columns == 0) {
                        animateScrollTo(0)
                    } else if (card.height > 0) {
                        ensureViewVisible(card)
                    } else {
                        card.post {
                            ensureViewVisible(card)
                        }
                    }
                }
            )

            // Cards in the first row have no card above and get the boundary action instead of a
            // redirect.
            val upTarget = index - columns
            if (upTarget >= 0) {
                navigator.setRedirect(key, View.FOCUS_UP) {
                    "app_$upTarget"
                }
            } else {
                navigator.setHitBoundaryAction(key, View.FOCUS_UP) { view ->
                    ViewShaker.shake(view)

                }
            }

            val downTarget = index + columns
            // Example with 5 columns and 12 cards: the last row starts at (11 / 5) × 5 = 10. Card
            // 7 has nothing below (12 is out of range) but sits above the last row, so it goes
            // down to app_11; card 10 is in the last row and gets the boundary action.
            val firstIndexOfLastRow = ((appCards.size - 1) / columns) * columns
            if (downTarget < appCards.size && appCards[downTarget].visibility == View.VISIBLE) {
                navigator.setRedirect(key, View.FOCUS_DOWN) {
                    "app_$downTarget"
                }
            } else if (index < firstIndexOfLastRow && appCards.isNotEmpty()) {
                navigator.setRedirect(key, View.FOCUS_DOWN) {
                    "app_${appCards.lastIndex}"
                }
            } else {
                navigator.setHitBoundaryAction(key, View.FOCUS_DOWN) { view ->
                    ViewShaker.shake(view)

                }
            }

            // A first-column card goes left to the last key of the keyboard row at the same index,
            // so grid row 0 goes to key_F and grid rows 5 and beyond all go to key_0.
            val column = index % columns
            if (column == 0) {
                // First card of a row goes back to the last key of the matching keyboard row
                val mappedKey = when (index / columns) {
                    0 -> "key_F"
                    1 -> "key_L"
                    2 -> "key_R"
                    3 -> "key_X"
                    4 -> "key_4"
                    else -> "key_0"
                }
                navigator.setRedirect(key, View.FOCUS_LEFT) {
                    mappedKey
                }
            } else {
                navigator.setRedirect(key, View.FOCUS_LEFT) {
                    "app_${index - 1}"
                }
            }

            // Moving right stops at the last column and at the last card, where a partly filled
            // final row ends.
            if (column != columns - 1 && index != appCards.lastIndex) {
                navigator.setRedirect(key, View.FOCUS_RIGHT) {
                    "app_${index + 1}"
                }
            } else {
                navigator.setHitBoundaryAction(key, View.FOCUS_RIGHT) { view ->
                    ViewShaker.shake(view)

                }
            }
        }
    }

    /**
     * Animates scrollY through an ObjectAnimator on the ScrollView's scrollY property, cancelling
     * any running animation so two never fight over the position.
     */
    private fun animateScrollTo(target: Int) {
        val current = resultScrollView.scrollY
        if (current == target) {
            return
        }
        scrollAnimator?.cancel()
        // Duration grows by 1 ms per 5 px, clamped to 100–180 ms; a 148 px move takes 100 + 29 =
        // 129 ms, and anything beyond 400 px takes 180 ms.
        val duration = (100L + abs(target - current) / 5).coerceIn(100L, 180L)
        val animator = ObjectAnimator.ofInt(resultScrollView, "scrollY", current, target).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
        }
        animator.start()
        scrollAnimator = animator
    }

    /**
     * Lays out up to 100 results as rows of columnCount cards, reusing existing row and card views
     * and hiding extras, then re-registers grid navigation.
     */
    private fun renderResults(results: List<StoreApp>, state: StoreState) {
        // Results beyond the first 100 are never shown.
        val count = Math.min(results.size, 100)

        // Skip rebuilding when the list and every app's state are unchanged
        val signature = buildString {
            for (index in 0 until count) {
                val item = results[index]
                append(item.id)
                append(':')
                append(state.getAppState(item))
                append(';')
            }
        }
        // Both checks must pass; an equal list whose app states changed still re-renders.
        if (lastResults == results && lastSignature == signature) {
            return
        }

        lastResults = results
        lastSignature = signature

        val screenWidth = TvScreenScaler.getScreenDesignWidth(context)
        val tvMode = isTvMode()
        val columns = columnCount()
        val (cardWidth, cardHeight) = if (tvMode) {
            216 to 288
        } else {
            200 to 268
        }
        val leftPanelWidth = if (tvMode) 638 else 474
        // Large screens spread five cards over the space right of the keyboard. For a design width
        // of 2800: usable 2800 − 366 − 638 − 36 = 1760, raw gap (1760 − 1080) / 4 = 170 clamped to
        // 80, used 1400, leftover 360 split 180/180 as side padding.
        val (horizontalGap, leftPadding, rightPadding) = if (tvMode) {
            val rightColumnWidth = screenWidth - 366
            val usableWidth = rightColumnWidth - leftPanelWidth - 36
            val totalCardWidth = columns * cardWidth
            val rawGap = (usableWidth - totalCardWidth) / (columns - 1)
            val gap = rawGap.coerceIn(24, 80)
            val usedWidth = totalCardWidth + (columns - 1) * gap
            // When cards plus the minimum gap of 24 overflow the usable width, the leftover is
            // clamped to 0 and no side padding is added.
            val remaining = Math.max(0, usableWidth - usedWidth)
            val edgePadding = remaining / 2
            Triple(gap, edgePadding, remaining - edgePadding)
        } else {
            Triple(76, 8, 8)
        }

        // Padding changes only when the computed values differ, avoiding a relayout on every
        // render; the hint's left margin follows so it lines up with the first card.
        if (resultScrollView.paddingLeft != leftPadding || resultScrollView.paddingRight != rightPadding) {
            resultScrollView.setPadding(leftPadding, 12, rightPadding, 28)
            (emptyHint.layoutParams as? LinearLayout.LayoutParams)?.let {
                if (it.leftMargin != leftPadding) {
                    it.leftMargin = leftPadding
                    emptyHint.layoutParams = it
                }
            }
        }

        // Ceiling division: 12 results in 5 columns make 3 rows.
        val rows = (count + columns - 1) / columns
        // Cleared before rebinding so appCards holds exactly the cards bound in this pass, in
        // result order.
        appCards.clear()

        for (rowIndex in 0 until rows) {
            val rowBottomMargin = if (rowIndex == rows - 1) 0 else 36

            // Existing rows are reused and re-shown; new rows are appended only when this render
            // needs more rows than any earlier one.
            val rowView = if (rowIndex < resultGrid.childCount) {
                (resultGrid.getChildAt(rowIndex) as LinearLayout).also { it.visibility = View.VISIBLE }
            } else {
                LinearLayout(context).also { row ->
                    row.orientation = LinearLayout.HORIZONTAL
                    row.clipChildren = false
                    row.clipToPadding = false
                    val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    resultGrid.addView(row, rowParams)
                }
            }

            val rowStart = rowIndex * columns
            val rowEnd = Math.min(rowStart + columns, count)

            for (colIndex in 0 until (rowEnd - rowStart)) {
                val itemIndex = rowStart + colIndex
                val app = results[itemIndex]
                // The last column has no right margin and the last row no bottom margin, so the
                // grid ends without trailing gaps.
                val itemRightMargin = if (colIndex == columns - 1) 0 else horizontalGap

                val cardView = if (colIndex < rowView.childCount) {
                    (rowView.getChildAt(colIndex) as AppCardView).also { it.visibility = View.VISIBLE }
                } else {
                    AppCardView(context).also { card ->
                        val params = LinearLayout.LayoutParams(cardWidth, cardHeight)
                        params.rightMargin = itemRightMargin
                        params.bottomMargin = rowBottomMargin
                        rowView.addView(card, params)
                    }
                }

                // Reused cards may carry sizes or margins from a different column or mode, so
                // layout params are reassigned only when something differs.
                val params = cardView.layoutParams as LinearLayout.LayoutParams
                if (params.width != cardWidth || params.height != cardHeight ||
                    params.rightMargin != itemRightMargin || params.bottomMargin != rowBottomMargin) {
                    params.width = cardWidth
                    params.height = cardHeight
                    params.rightMargin = itemRightMargin
                    params.bottomMargin = rowBottomMargin
                    cardView.layoutParams = params
                }

                cardView.bind(
                    app = app,
                    layout = AppCardLayout.SEARCH_ITEM,
                    appState = state.getAppState(app)
                )
                // The listener is replaced on every bind so it captures this pass's index and app.
                cardView.setOnClickListener { view ->
                    onAppCardClicked(this, itemIndex, app, cardView, view)
                }
                appCards.add(cardView)
            }

            // Cards left over in a reused row from an earlier, longer list are hidden, not
            // removed, so they can be reused later.
            for (colIndex in (rowEnd - rowStart) until rowView.childCount) {
                rowView.getChildAt(colIndex).visibility = View.GONE
            }
        }

        // Whole rows beyond the current row count are hidden the same way.
        for (rowIndex in rows until resultGrid.childCount) {
            resultGrid.getChildAt(rowIndex).visibility = View.GONE
        }

        // Grid focus keys depend on the cards just bound, so navigation must be rebuilt after
        // every render that got past the skip check.
        registerGridNodes()
    }

    /**
     * Builds a focusable key frame with an icon and a label whose colors fade from white to
     * near-black as the focus animation progresses over the light focus background.
     */
    private fun createActionKey(text: String, icon: Int, isTv: Boolean): FocusOutlineFrame {
        val frame = FocusOutlineFrame(context).apply {
            cornerRadiusPx = if (isTv) 16f else 12f
            animateScale = 1.06f
            normalBgColor = Color.TRANSPARENT
            focusBgColor = 0xFFFDFDFD.toInt()
            focusBorderColor = Color.WHITE
            focusBorderWidth = 3f
            isFocusable = true
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = false
        }
        val iconView = LucideIconView(context).apply {
            setImageResource(icon)
            setColorFilter(Color.WHITE)
        }
        val label = TextView(context).apply {
            ViewShaker.styleTextView(this, if (isTv) 34f else 30f, Color.WHITE, true)
            this.text = text
        }
        val iconSize = if (isTv) 36 else 30
        content.addView(
            iconView,
            LinearLayout.LayoutParams(iconSize, iconSize)
        )
        content.addView(
            label,
            (LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )).apply { leftMargin = if (isTv) 14 else 10 }
        )
        frame.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The progress value from the frame drives both text and icon color so they stay readable
        // on the focused background.
        frame.onFocusAnimationUpdate = { progress ->
            val textColor = FocusOutlineFrame.blendColors(Color.WHITE, 0xFF101010.toInt(), progress)
            label.setTextColor(textColor)
            iconView.setColorFilter(textColor)
        }
        // A click passes the label text to handleKeyInput, which recognizes the clear and delete
        // labels.
        frame.setOnClickListener { view -> onActionKeyClicked(this, text, view) }
        return frame
    }

    /**
     * Same focus styling as the action keys with a slightly larger scale; a click appends the
     * label to the query.
     */
    private fun createLetterKey(text: String, isTv: Boolean): FocusOutlineFrame {
        val frame = FocusOutlineFrame(context).apply {
            cornerRadiusPx = if (isTv) 16f else 12f
            animateScale = 1.08f
            normalBgColor = Color.TRANSPARENT
            focusBgColor = 0xFFFDFDFD.toInt()
            focusBorderColor = Color.WHITE
            focusBorderWidth = 3f
            isFocusable = true
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val label = TextView(context).apply {
            ViewShaker.styleTextView(this, if (isTv) 38f else 32f, Color.WHITE, true)
            gravity = Gravity.CENTER
            this.text = text
        }
        frame.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        frame.onFocusAnimationUpdate = { progress ->
            label.setTextColor(FocusOutlineFrame.blendColors(Color.WHITE, 0xFF101010.toInt(), progress))
        }
        frame.setOnClickListener { view -> onLetterKeyClicked(this, text, view) }
        return frame
    }

    /**
     * Creates the action row and six rows of six letter and digit keys, recording every frame in
     * keyFrames under its label.
     */
    private fun buildKeyboard() {
        val isTv = TvScreenScaler.isLargeScreen(context)
        val keyWidth = if (isTv) 88 else 64
        val keyHeight = if (isTv) 96 else 74
        val rowGap = if (isTv) 14 else 18
        val itemGap = if (isTv) 14 else 10
        val actionWidth = if (isTv) 292 else 212
        val actionHeight = if (isTv) 92 else 70

        val actionRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        val clearKey = createActionKey(
            text = "\u6e05\u7a7a",
            icon = LucideIcons.clear,
            isTv = isTv,
        )
        val deleteKey = createActionKey(
            text = "\u5220\u9664",
            icon = LucideIcons.delete,
            isTv = isTv,
        )
        // The action keys are stored under their label text so wireFocusNavigation and
        // handleKeyInput can match them.
        keyFrames["\u6e05\u7a7a"] = clearKey
        keyFrames["\u5220\u9664"] = deleteKey
        val clearParams = (LinearLayout.LayoutParams(
            actionWidth,
            actionHeight
        )).apply {
            rightMargin = itemGap; bottomMargin = rowGap
        }
        actionRow.addView(clearKey, clearParams)
        val deleteParams = (LinearLayout.LayoutParams(
            actionWidth,
            actionHeight
        )).apply {
            bottomMargin = rowGap
        }
        actionRow.addView(deleteKey, deleteParams)
        keyboardColumn.addView(actionRow)

        // This layout must match the rows list in wireFocusNavigation, since navigation targets
        // are computed from positions in it.
        val rows = listOf(
            listOf("A", "B", "C", "D", "E", "F"),
            listOf("G", "H", "I", "J", "K", "L"),
            listOf("M", "N", "O", "P", "Q", "R"),
            listOf("S", "T", "U", "V", "W", "X"),
            listOf("Y", "Z", "1", "2", "3", "4"),
            listOf("5", "6", "7", "8", "9", "0"),
        )
        rows.forEachIndexed { rowIndex, row ->
            val rowView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false
                clipToPadding = false
            }
            row.forEachIndexed { columnIndex, item ->
                val key = createLetterKey(item, isTv)
                keyFrames[item] = key
                val params = (LinearLayout.LayoutParams(
                    keyWidth,
                    keyHeight
                )).apply {
                    // Margins are skipped on the last column and last row so the keyboard has no
                    // trailing gaps.
                    if (columnIndex < row.lastIndex) rightMargin = itemGap
                    if (rowIndex < rows.lastIndex) bottomMargin = rowGap
                }
                rowView.addView(key, params)
            }
            keyboardColumn.addView(rowView)
        }
    }

    /**
     * Creates the navigator and registers the action row and the letter grid with explicit
     * redirects for all four directions, then registers the (initially empty) grid.
     */
    private fun wireFocusNavigation() {
        val navigator = FocusNavigator(
            this,
            preferences,
            "search",
            false
        ).also { focusNavigator = it }

        // Looked up by label; if no frame is found, that key is simply not registered.
        val clearKey = keyFrames["清空"]
        if (clearKey != null) {
            val clearFocusKey = "key_清空"
            navigator.registerNode(
                focusKey = clearFocusKey,
                zone = "ACTIONS",
                frame = clearKey,
                onFocus = {
                    focusKey = clearFocusKey
                    restoreAppPackage = null
                    restoreAppId = null
                }
            )
            navigator.setHitBoundaryAction(clearFocusKey, View.FOCUS_UP) { view ->
                ViewShaker.shake(view)
            }
            // Leaving the clear key to the left hands focus over to the host through
            // onOverstepLeft.
            navigator.setHitBoundaryAction(clearFocusKey, View.FOCUS_LEFT) { invokeOverstepOf(this) }
            navigator.setRedirect(clearFocusKey, View.FOCUS_RIGHT) { "key_删除" }
            navigator.setRedirect(clearFocusKey, View.FOCUS_DOWN) { "key_B" }
        }

        val deleteKey = keyFrames["删除"]
        if (deleteKey != null) {
            val deleteFocusKey = "key_删除"
            navigator.registerNode(
                focusKey = deleteFocusKey,
                zone = "ACTIONS",
                frame = deleteKey,
                onFocus = {
                    focusKey = deleteFocusKey
                    restoreAppPackage = null
                    restoreAppId = null
                }
            )
            navigator.setHitBoundaryAction(deleteFocusKey, View.FOCUS_UP) { view ->
                ViewShaker.shake(view)
            }
            navigator.setRedirect(deleteFocusKey, View.FOCUS_LEFT) { "key_清空" }
            // Moving right from delete jumps to the first result card, through firstAppKeyOf, so
            // the key may be null when no cards are visible.
            navigator.setRedirect(deleteFocusKey, View.FOCUS_RIGHT) {
                firstAppKeyOf(this)
            }
            navigator.setRedirect(deleteFocusKey, View.FOCUS_DOWN) { "key_E" }
        }

        val rows = listOf(
            listOf("A", "B", "C", "D", "E", "F"),
            listOf("G", "H", "I", "J", "K", "L"),
            listOf("M", "N", "O", "P", "Q", "R"),
            listOf("S", "T", "U", "V", "W", "X"),
            listOf("Y", "Z", "1", "2", "3", "4"),
            listOf("5", "6", "7", "8", "9", "0"),
        )
        // Each key gets a "key_<label>" focus key and redirects computed from its row and column
        // in the rows list.
        rows.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { columnIndex, text ->
                val frame = keyFrames[text] ?: return@forEachIndexed
                val key = "key_$text"
                navigator.registerNode(
                    focusKey = key,
                    zone = "KEYS",
                    frame = frame,
                    onFocus = {
                        focusKey = key
                        restoreAppPackage = null
                        restoreAppId = null
                    }
                )
                if (rowIndex == 0) {
                    // Columns 0–2 of the top row go up to the clear key and columns 3–5 to the
                    // delete key, matching the two wide action keys above them.
                    val upTarget = if (columnIndex <= 2) "key_清空" else "key_删除"
                    navigator.setRedirect(key, View.FOCUS_UP) {
                        upTarget
                    }
                } else {
                    navigator.setRedirect(key, View.FOCUS_UP) {
                        "key_${rows[rowIndex - 1][columnIndex]}"
                    }
                }
                if (rowIndex == rows.lastIndex) {
                    navigator.setHitBoundaryAction(key, View.FOCUS_DOWN) { view ->
                        ViewShaker.shake(view)
                    }
                } else {
                    navigator.setRedirect(key, View.FOCUS_DOWN) {
                        "key_${rows[rowIndex + 1][columnIndex]}"
                    }
                }
                if (columnIndex == 0) {
                    navigator.setHitBoundaryAction(key, View.FOCUS_LEFT) {
                        invokeOverstepOf(this)
                    }
                } else {
                    navigator.setRedirect(key, View.FOCUS_LEFT) {
                        "key_${row[columnIndex - 1]}"
                    }
                }
                // The last key of each row goes right to the first card of the matching grid row,
                // looked up when the move happens so it follows the current results.
                if (columnIndex == row.lastIndex) {
                    navigator.setRedirect(key, View.FOCUS_RIGHT) {
                        appKeyForRowOf(this, rowIndex)
                    }
                } else {
                    navigator.setRedirect(key, View.FOCUS_RIGHT) {
                        "key_${row[columnIndex + 1]}"
                    }
                }
            }
        }

        // At this point appCards is empty, so this only clears the GRID zone; renderResults fills
        // it later.
        registerGridNodes()
    }

    /**
     * Spans are exclusive at both ends so text appended later does not inherit this color.
     */
    private fun appendColoredText(builder: SpannableStringBuilder, text: String, color: Int) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(
            ForegroundColorSpan(color),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Applies one key press to the query and notifies the host; all branches keep query and
     * searchInput identical.
     */
    private fun handleKeyInput(key: String) {
        when {
            // Clear submits at once and cancels any pending debounced submit so an older query is
            // not sent afterwards; nothing happens if the query is already empty.
            key == "清空" -> if (query.isNotEmpty()) {
                query = ""
                searchInput.text = ""
                handler.removeCallbacks(searchRunnable)
                onQueryChanged.invoke(query)
                onSubmit.invoke()
            }

            // Delete removes the last character and restarts the debounce; on an empty query it
            // does nothing.
            key == "删除" -> if (query.isNotEmpty()) {
                query = query.dropLast(1)
                searchInput.text = query
                handler.removeCallbacks(searchRunnable)
                onQueryChanged.invoke(query)
                scheduleSearch()
            }

            // Any other key appends its label, but only while the query is shorter than 20
            // characters, so input stops at 20.
            query.length < 20 -> {
                query += key
                searchInput.text = query
                onQueryChanged.invoke(query)
                scheduleSearch()
            }
        }
    }

    private fun isTvMode(): Boolean = TvScreenScaler.isLargeScreen(context)

    private fun invokeOverstep() {
        onOverstepLeft?.invoke()
    }

    /**
     * Tries, in order: the card matching the remembered package or id, the card at the remembered
     * "app_<n>" index, the remembered keyboard key, and finally the "A" key. It always returns
     * true.
     */
    fun restoreFocus(): Boolean {
        val restorePackage = restoreAppPackage
        val restoreId = restoreAppId

        // A card matches when it is visible and either its package or its id equals a non-empty
        // remembered value; with both empty the search is skipped.
        var targetIndex = when {
            restorePackage.isNullOrEmpty() && restoreId.isNullOrEmpty() -> -1
            else -> appCards.indexOfFirst { card ->
                card.visibility == View.VISIBLE &&
                        ((restorePackage?.isNotEmpty() == true && card.app?.packageName == restorePackage)
                                || (restoreId?.isNotEmpty() == true && card.app?.id == restoreId))
            }
        }
        // The saved index is used only if it is still within appCards and that card is visible.
        if (targetIndex < 0) {
            // Fall back to the index stored in an "app_<n>" focus key
            val savedKey = focusKey
            if (!savedKey.isNullOrEmpty() && savedKey.startsWith("app_")) {
                val savedIndex = savedKey.removePrefix("app_").toIntOrNull()
                if (savedIndex != null && savedIndex in appCards.indices &&
                    appCards[savedIndex].visibility == View.VISIBLE) {
                    targetIndex = savedIndex
                }
            }
        }
        // Other cards and all keys lose their focused look first so only the target shows as
        // focused.
        if (targetIndex >= 0) {
            val targetKey = "app_$targetIndex"
            val targetCard = appCards[targetIndex]
            appCards.forEachIndexed { index, card ->
                if (index != targetIndex) {
                    card.applyFocusState(focused = false, animated = false)
                }
            }
            for (frame in keyFrames.values) {
                frame.applyFocusState(focused = false, animated = false)
            }
            // Scrolling happens before focusing so the restored card is on screen.
            ensureViewVisible(targetCard)
            // If the navigator does not know the key, focus is requested directly and the focused
            // look applied by hand.
            if (focusNavigator?.containsFocusableKey(targetKey) == true) {
                focusNavigator?.focusByReason("search_restore", targetKey)
            } else {
                targetCard.requestFocus()
                targetCard.applyFocusState(focused = true, animated = false)
            }
            return true
        }

        // A keyboard key is restored only if it is still registered and focusable in the
        // navigator.
        val restoredKey = focusKey?.takeIf { value ->
            value.startsWith("key_") && focusNavigator?.containsFocusableKey(value) == true
        }
        if (restoredKey != null) {
            for ((itemKey, frame) in keyFrames) {
                if ("key_$itemKey" != restoredKey) {
                    frame.applyFocusState(focused = false, animated = false)
                }
            }
            for (card in appCards) {
                card.applyFocusState(focused = false, animated = false)
            }
            focusNavigator?.focusByReason("search_restore_key", restoredKey)
            return true
        }

        requestInitialFocus()
        return true
    }

    /**
     * Cancels the pending debounced submit so it does not fire after the screen is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(searchRunnable)
    }

    /**
     * The left panel fades in while sliding 40 px from the left; the right panel only fades; both
     * take 180 ms.
     */
    fun playEntranceAnimation() {
        leftPanel.alpha = 0f
        leftPanel.translationX = -40f
        leftPanel.animate().alpha(1f).translationX(0f).setDuration(180L)
            .setInterpolator(DecelerateInterpolator()).start()
        rightPanel.alpha = 0f
        rightPanel.animate().alpha(1f).setDuration(180L).start()
    }

    /**
     * Syncs the view with store state: adopts the store's query if it differs, then chooses what
     * to show on the right.
     */
    fun bindState(state: StoreState) {
        // A query coming from the store, not from a key press, resets the scroll to the top
        // without animation since the results belong to a new search.
        if (state.searchQuery != query) {
            query = state.searchQuery
            searchInput.text = query
            if (resultScrollView.scrollY != 0) {
                scrollAnimator?.cancel()
                scrollAnimator = null
                resultScrollView.scrollTo(0, 0)
            }
        }
        // Non-empty query: results are shown if present; otherwise the no-result text shows unless
        // a search is still running, in which case the grid is simply emptied.
        if (query.isNotEmpty()) {
            emptyHint.text = "\u4f60\u53ef\u80fd\u5728\u627e"
            if (state.searchResults.isNotEmpty()) {
                noResultText.visibility = View.GONE
                renderResults(state.searchResults, state)
            } else if (state.searchNoResult) {
                noResultText.visibility = View.VISIBLE
                noResultText.text = "\u6ca1\u6709\u627e\u5230\u4e0e\u201c$query\u201d\u5339\u914d\u7684\u5185\u5bb9"
                renderResults(emptyList(), state)
            } else if (state.searching) {
                noResultText.visibility = View.GONE
                renderResults(emptyList(), state)
            } else {
                noResultText.visibility = View.VISIBLE
                noResultText.text = "\u6ca1\u6709\u627e\u5230\u4e0e\u201c$query\u201d\u5339\u914d\u7684\u5185\u5bb9"
                renderResults(emptyList(), state)
            }
        } else {
            // Empty query: the recommended apps fill the grid under the default heading.
            emptyHint.text = "\u5927\u5bb6\u90fd\u5728\u641c"
            noResultText.visibility = View.GONE
            renderResults(state.recommendApps, state)
        }
    }

    /**
     * Returns the screen to its empty state, forgetting focus memory and the render signature, and
     * cancelling any pending submit.
     */
    fun reset() {
        query = ""
        searchInput.text = ""
        focusKey = null
        restoreAppPackage = null
        restoreAppId = null
        lastResults = null
        lastSignature = ""
        handler.removeCallbacks(searchRunnable)
        emptyHint.text = "\u5927\u5bb6\u90fd\u5728\u641c"
        noResultText.visibility = View.GONE
        // An empty list with a fresh StoreState hides every row and card and clears the grid focus
        // zone.
        renderResults(emptyList(), StoreState())
    }

    /**
     * Submitted 300 ms after the last letter or delete press; the query itself was already sent
     * through onQueryChanged.
     */
    private val searchRunnable = Runnable {
        onSubmit.invoke()
    }

    /**
     * Static helpers used by listeners and redirects; they reach the screen's private members
     * through the passed instance.
     */
    companion object {
        private fun onLetterKeyClicked(screen: SearchScreen, key: String, view: View) {
            screen.handleKeyInput(key)
        }

        /**
         * Same steps as the clear branch of handleKeyInput: reset the query, cancel the debounce,
         * report the empty query and submit at once.
         */
        private fun onClearClicked(screen: SearchScreen, view: View) {
            if (screen.query.isNotEmpty()) {
                screen.query = ""
                screen.searchInput.text = ""
                screen.handler.removeCallbacks(screen.searchRunnable)
                screen.onQueryChanged.invoke(screen.query)
                screen.onSubmit.invoke()
            }
        }

        private fun firstAppKeyOf(screen: SearchScreen): String? = screen.firstAppKey()

        private fun appKeyForRowOf(screen: SearchScreen, row: Int): String? = screen.appKeyForRow(row)

        private fun invokeOverstepOf(screen: SearchScreen) {
            screen.invokeOverstep()
        }

        private fun onActionKeyClicked(screen: SearchScreen, text: String, view: View) {
            screen.handleKeyInput(text)
        }

        /**
         * Records the clicked card as the focus to restore before notifying the host, so returning
         * to this screen lands on the same app.
         */
        private fun onAppCardClicked(
            screen: SearchScreen,
            index: Int,
            app: StoreApp,
            card: AppCardView,
            view: View
        ) {
            screen.focusKey = "app_$index"
            screen.restoreAppPackage = app.packageName
            screen.restoreAppId = app.id
            // The host is called with the app bound to the card; if the card holds no app, nothing
            // is called.
            card.app?.let(screen.onAppClicked::invoke)
        }

    }
}
