/*
 * Builds a vertical page of app-card rows for a remote-control screen and routes D-pad keys
 * between the cards. A bound page is turned into one section per row: a horizontally scrolling
 * strip, a vertical list or a wrapped grid. Three parallel per-row lists (scrollers, card frames,
 * apps) share the same row index, and that index also appears in every focus key
 * "r<row>_i<index>". `rebuildFocusGraph` wires those keys into a `FocusNavigator`, whose per-node
 * callback records the last key and animates the row and page scroll. Call `bindPage` before
 * `requestInitialFocus` or `dispatchKey`, because both read the graph that `bindPage` builds.
 */
package com.sydavex.appstore.ui.market

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.animation.PathInterpolatorCompat
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.domain.StoreAppState
import com.sydavex.appstore.platform.media.ImagePriority
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.common.AppStatusBadgeView
import com.sydavex.appstore.ui.common.DownloadProgressOverlay
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.common.RoundedImageView
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.mine.MineAppCardView
import app.image.RemoteImageCache
import app.log.AppLogger as AppLog
import app.text.MarqueeTextHelper
import app.cache.AppStorePrefs
import app.store2.GridIndexer
import app.store2.OpsPage
import app.store2.OpsRow
import app.store2.StoreApp
import app.store2.StoreState
import app.ui.style.ViewShaker
import kotlin.math.abs
import kotlin.math.max

/**
 * Callers supply `onAppClicked`, which receives the card's app and its row's `openApp` flag, and
 * `onOverstepLeft`, which runs when Left is pressed on a card that starts a line.
 */
class OpsPanel(
    context: Context,
    private val preferences: AppStorePrefs,
    private val onAppClicked: (StoreApp, Boolean) -> Unit,
    private val onOverstepLeft: () -> Unit
) : FrameLayout(context) {

    /**
     * Page from the last full build, compared by equality in `bindPage` to decide between a full
     * rebuild and a state-only refresh.
     */
    private var currentPage: OpsPage? = null
    private val pageScroll = PageScrollView(context)
    private val rowContainer = LinearLayout(context)
    /**
     * Holds one entry per row: the `RowScrollView` for horizontal rows, or the plain line
     * container for vertical and wrap rows. Only `HorizontalScrollView` entries are ever scrolled
     * sideways, but `resetScroll` resets every entry.
     */
    private val rowScrollers = ArrayList<View>()
    /**
     * Focusable cards per row, in layout order, so a card's list position is the index in its
     * focus key.
     */
    private val rowFrames = ArrayList<ArrayList<FocusOutlineFrame>>()
    /**
     * Apps per row, in the same order as `rowFrames`.
     */
    private val rowApps = ArrayList<ArrayList<StoreApp>>()
    private var focusController: FocusNavigator? = null
    /**
     * Key of the card that last received focus. `requestInitialFocus` restores it while it is
     * still registered in the current graph.
     */
    private var lastFocusedKey: String? = null
    private var appStates: StoreState? = null
    /**
     * Uptime of the previous key-down, used to detect fast key presses.
     */
    private var lastKeyTimeMs = 0L
    /**
     * True while keys arrive quickly (an auto-repeat, or a fresh press within 220 ms of the last).
     * The scroll animators then use shorter durations.
     */
    private var rapidKeys = false

    /**
     * Clipping is turned off at every level so that focused cards, which scale to 1.05 and draw an
     * outer outline, can draw past their parents.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        clipChildren = false
        clipToPadding = false
        pageScroll.isVerticalScrollBarEnabled = false
        pageScroll.isFocusable = false
        pageScroll.clipChildren = false
        pageScroll.clipToPadding = false
        pageScroll.isVerticalFadingEdgeEnabled = false
        // The same padding rule is applied again in `bindPage` and is subtracted in
        // `availableWidth`, so these three places must agree.
        val outerPadding = if (isTvScreen) 36 else 48
        // The scroll view keeps focus and key scrolling off, so all scrolling comes from the
        // animators below.
        pageScroll.setPadding(outerPadding, 8, outerPadding, 60)
        rowContainer.orientation = LinearLayout.VERTICAL
        rowContainer.clipChildren = false
        rowContainer.clipToPadding = false
        pageScroll.addView(rowContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            pageScroll,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                // Leaves 76 px at the top of the panel free of row content.
                topMargin = 76
            }
        )
    }

    /**
     * Stores the latest states for newly built cards, then either refreshes the badges of the
     * cards already built or rebuilds every row and the whole focus graph.
     */
    fun bindPage(page: OpsPage, states: StoreState?) {
        appStates = states
        val outerPadding = if (isTvScreen) 36 else 48
        // The screen class can change between binds, so the padding is corrected before any card
        // size is computed from it.
        if (pageScroll.paddingLeft != outerPadding || pageScroll.paddingRight != outerPadding) {
            pageScroll.setPadding(outerPadding, 8, outerPadding, 60)
        }
        // The fast path needs a measured width. A page first built while the panel was unmeasured
        // is therefore built again on the next bind, this time with real sizes.
        if (currentPage == page && focusController != null && width > 0) {
            refreshAppStates(states)
            // Focus may have been lost inside the panel, for example when the focused view went
            // away; focus is then placed again without a rebuild.
            if (findFocus() == null && hasFocus()) {
                requestInitialFocus()
            }
            return
        }
        // At width 0, the card sizes fall back to the design width in `availableWidth`. Focus is
        // deferred with `post` until after layout.
        val wasUnmeasured = width <= 0
        currentPage = page
        rowContainer.removeAllViews()
        rowScrollers.clear()
        rowFrames.clear()
        rowApps.clear()
        page.rows.forEachIndexed { index, row ->
            rowContainer.addView(
                buildRow(index, row),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    // Rows are spaced 28 px apart, with no margin above the first row.
                    if (index > 0) topMargin = 28
                }
            )
        }
        // Must run after the rows are built, because node registration walks `rowFrames`.
        rebuildFocusGraph()
        if (wasUnmeasured) {
            post {
                if (hasFocus()) requestInitialFocus()
            }
        }
    }

    /**
     * With `reset`, the scroll goes back to the start and focus goes to the first card of the
     * first row. Otherwise the remembered key is used if the current navigator still knows it,
     * falling back to "r0_i0". When no row has a card, nothing is focused.
     */
    fun requestInitialFocus(reset: Boolean = false) {
        if (reset) resetScroll()
        val hasContent = rowFrames.any { it.isNotEmpty() }
        val key = if (reset) {
            if (hasContent) keyFor(0, 0) else null
        } else {
            lastFocusedKey?.takeIf { focusController?.containsFocusableKey(it) == true }
                ?: if (hasContent) keyFor(0, 0) else null
        }
        if (key != null) {
            val target = focusController?.findNodeByKey(key)?.view
            // Clears the outline on every other card first, so that only one card ever shows the
            // focused look.
            rowFrames.flatten().filter { it !== target }.forEach { it.applyFocusState(false, false) }
            (target as? FocusOutlineFrame)?.applyFocusState(true, false)
            target?.requestFocus()
            // Also tells the navigator which key is now current, so its own record stays in step
            // with the requested view focus.
            focusController?.focusByReason("ops", key)
        }
    }

    /**
     * Enter and D-pad centre are always consumed, and the click fires on key-up only. Other keys
     * go to the navigator, whose result is returned. Up and Down key-downs are timed and logged.
     */
    fun dispatchKey(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.action == KeyEvent.ACTION_UP) findFocus()?.performClick()
            return true
        }
        // Drops auto-repeat events with odd `repeatCount` (1, 3, 5…), so a held key moves focus at
        // about half the system repeat rate.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0 && event.repeatCount % 2 != 0) {
            return true
        }
        val timedKey = event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        // A value of 0 means "not timed". Only Up and Down presses get a start time, and only
        // those are logged below.
        val inputStartedAt = if (timedKey && event.action == KeyEvent.ACTION_DOWN) {
            SystemClock.uptimeMillis()
        } else {
            0L
        }
        val beforeKey = if (inputStartedAt != 0L) focusController?.getKeyForView(findFocus()) else null
        if (event.action == KeyEvent.ACTION_DOWN) {
            val now = SystemClock.uptimeMillis()
            rapidKeys = if (event.repeatCount > 0) {
                true
            } else {
                val interval = now - lastKeyTimeMs
                // The range starts at 1, so two key-downs within the same millisecond, or a first
                // press when `lastKeyTimeMs` is still 0 and uptime is large, do not count as
                // rapid.
                interval in 1L..220L
            }
            lastKeyTimeMs = now
        }
        // Focus movement, redirects and boundary actions are all decided by the navigator. The
        // registration callbacks then do the scrolling.
        val handled = focusController?.onKeyEvent(event, findFocus()) == true
        if (inputStartedAt != 0L) {
            val direction = if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) "UP" else "DOWN"
            if (AppLog.isEnabled(Log.VERBOSE)) {
                val tag = "content-move".takeUnless { it.isBlank() } ?: "DemoMarket"
                // `runCatching` keeps a failure while building the log text from breaking key
                // handling.
                val message = runCatching {
                    "ops $direction repeat=${event.repeatCount} rapid=$rapidKeys " +
                        "from=$beforeKey to=${focusController?.getKeyForView(findFocus())} " +
                        "handle=${SystemClock.uptimeMillis() - inputStartedAt}ms"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
        }
        return handled
    }

    /**
     * Removes the focused look from every card without moving Android focus.
     */
    fun clearAllFocus() {
        rowFrames.flatten().forEach { it.applyFocusState(false, false) }
    }

    fun hasFocusWithin(): Boolean = hasFocus()

    /**
     * Besides scrolling to the origin, it resets the remembered key, so a later
     * `requestInitialFocus()` without `reset` also lands on the first card.
     */
    fun resetScroll() {
        lastFocusedKey = if (rowFrames.any { it.isNotEmpty() }) keyFor(0, 0) else null
        pageScroll.scrollTo(0, 0)
        rowScrollers.forEach { it.scrollTo(0, 0) }
    }

    /**
     * Builds one row section: an optional title, then the cards laid out by `row.direction`. It
     * appends exactly one entry to each of `rowFrames`, `rowApps` and `rowScrollers`, keeping the
     * three lists aligned with the row index.
     */
    private fun buildRow(rowIndex: Int, row: OpsRow): View {
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        if (row.showTitle && row.title.isNotBlank()) {
            section.addView(
                TextView(context).apply {
                    ViewShaker.styleTextView(this, 36f, Color.WHITE, true)
                    includeFontPadding = false
                    text = row.title.trim()
                },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = 24
                }
            )
        }
        // Any direction other than "vertical" or "wrap", including an empty one, gives a
        // horizontal strip.
        val horizontal = row.direction != "vertical" && row.direction != "wrap"
        val columns = columnCount(row.style)
        // A horizontal row with more apps than columns scrolls. `cardSize` then shrinks the cards
        // by a 122 px allowance, the same 122 px that `scrollRowToView` keeps as a lookahead
        // guide.
        val canOverflow = horizontal && row.apps.size > columns
        val cardSize = cardSize(row.style, row.showIcon, canOverflow)
        val gap = gapFor(row.style)
        val rowGap = rowGapFor(row.style)
        // On large screens, cards are widened pixel by pixel so that a full line fills the row
        // width exactly.
        val tightenForTv = isTvScreen && columns > 0
        // Leftover pixels of the row width are spread one by one over the first cards.
        val extraWidth = if (tightenForTv) {
            ((availableWidth() - gap * (columns - 1)) % columns).coerceAtLeast(0)
        } else {
            0
        }

        val currentFrames = ArrayList<FocusOutlineFrame>()
        val currentApps = ArrayList<StoreApp>()
        if (row.direction == "wrap") {
            val wrapBox = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false
                clipToPadding = false
            }
            var currentLine: LinearLayout? = null
            row.apps.forEachIndexed { appIndex, app ->
                val col = appIndex % columns
                if (col == 0) {
                    currentLine = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        clipChildren = false
                        clipToPadding = false
                    }
                    wrapBox.addView(
                        currentLine,
                        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                            // A vertical gap is added above every line except the first.
                            if (appIndex > 0) topMargin = rowGap
                        }
                    )
                }
                val frame = createAppCard(app, row, cardSize, appIndex)
                currentFrames += frame
                currentApps += app
                // `currentLine` is always set here, because the first app has col 0 and creates
                // the first line.
                currentLine!!.addView(
                    frame,
                    LinearLayout.LayoutParams(
                        cardSize.first + if (tightenForTv && col < extraWidth) 1 else 0,
                        cardSize.second
                    ).apply {
                        if (col != 0) leftMargin = gap
                    }
                )
            }
            rowFrames += currentFrames
            rowApps += currentApps
            // The wrap container is stored as this row's scroller only to keep the index aligned.
            // It is not a `HorizontalScrollView`, so it is never scrolled sideways.
            rowScrollers += wrapBox
            section.addView(wrapBox, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            return section
        }

        val stack = LinearLayout(context).apply {
            orientation = if (row.direction == "vertical") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        row.apps.forEachIndexed { index, app ->
            val frame = createAppCard(app, row, cardSize, index)
            currentFrames += frame
            currentApps += app
            // The extra pixel repeats every `columns` cards, so a scrolling strip matches the
            // widths used in the grid layout.
            val col = if (columns > 0) index % columns else 0
            stack.addView(
                frame,
                LinearLayout.LayoutParams(
                    cardSize.first + if (tightenForTv && col < extraWidth) 1 else 0,
                    cardSize.second
                ).apply {
                    if (row.direction == "vertical") {
                        if (index > 0) topMargin = rowGap
                    } else if (index > 0) {
                        leftMargin = gap
                    }
                }
            )
        }
        rowFrames += currentFrames
        rowApps += currentApps

        // A vertical list is added without a scroll view and relies on the page scroll alone.
        if (row.direction == "vertical") {
            rowScrollers += stack
            section.addView(stack, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            return section
        }

        // The strip's own key scrolling and child-rectangle scrolling are disabled, so only
        // `scrollRowToView` moves it.
        val rowScroll = RowScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFocusable = false
            clipChildren = false
            clipToPadding = false
            addView(stack)
        }
        rowScrollers += rowScroll
        section.addView(rowScroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return section
    }

    /**
     * The "icon" style is delegated to `createMineCard`. Otherwise the card is a cover image,
     * optionally above a 114 px strip with an icon, name and subtitle. It also gets a status badge
     * and a progress overlay, and an `AppCardTag` is stored for later state refreshes.
     */
    private fun createAppCard(
        app: StoreApp,
        row: OpsRow,
        cardSize: Pair<Int, Int>,
        index: Int
    ): FocusOutlineFrame {
        if (row.style == "icon") {
            return createMineCard(app, row)
        }
        // With `showIcon`, the card uses the strip layout. `cardSize` adds the same 114 px to the
        // card height so that the image keeps its aspect ratio.
        val compact = row.showIcon
        val root = FocusOutlineFrame(context).apply {
            cornerRadiusPx = 16f
            animateScale = 1.05f
            focusedTranslationZ = 24f
            normalBgColor = if (compact) 0xFFF7F8FA.toInt() else 0x24FFFFFF
            focusBgColor = if (compact) 0xFFF7F8FA.toInt() else 0x24FFFFFF
            focusBorderColor = Color.WHITE
            focusBorderWidth = 4.5f
            focusBorderInset = true
            clipContentToRadius = true
            isFocusableInTouchMode = true
            // The card frame itself takes focus, and its children never do, so every focus key
            // maps to exactly one card view.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0x24FFFFFF)
        }
        if (compact) {
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The image takes whatever height is left above the fixed-height strip.
                addView(image, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                val strip = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(0xFFF7F8FA.toInt())
                    setPadding(20, 0, 20, 0)
                    val iconFrame = FrameLayout(context).apply {
                        background = GradientDrawable().apply {
                            cornerRadius = 16f
                            setColor(0xFFE8ECF2.toInt())
                        }
                        val iconImage = RoundedImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            cornerRadiusPx = 16f
                        }
                        addView(iconImage, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                        if (app.iconUrl.isNotBlank()) {
                            RemoteImageCache.load(
                                context,
                                app.iconUrl,
                                144,
                                144,
                                ImagePriority.HIGH
                            ) { bitmap -> bitmap?.let(iconImage::setImageBitmap) }
                        }
                    }
                    addView(iconFrame, LinearLayout.LayoutParams(72, 72))
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(
                                TextView(context).apply {
                                    ViewShaker.styleTextView(this, 30f, 0xFF1D2129.toInt(), true, shadow = false)
                                    setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                                    text = app.name
                                    isSingleLine = true
                                    ellipsize = TextUtils.TruncateAt.END
                                    includeFontPadding = false
                                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                },
                                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                            )
                            // The slogan is preferred, with the description used when the slogan
                            // is blank. No subtitle view is added when both are blank.
                            val subtitle = app.slogan.ifBlank { app.description }.trim()
                            if (subtitle.isNotEmpty()) {
                                addView(
                                    TextView(context).apply {
                                        ViewShaker.styleTextView(this, 23f, 0xFF666E7A.toInt(), false, shadow = false)
                                        setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                                        text = subtitle
                                        isSingleLine = true
                                        ellipsize = TextUtils.TruncateAt.END
                                        includeFontPadding = false
                                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                    },
                                    LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                                        topMargin = 7
                                    }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = 16 }
                    )
                }
                addView(strip, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 114))
            }
            root.addView(column, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            root.addView(image, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        val badge = AppStatusBadgeView(context, false).apply {
            cardCornerRadius = 16f
            cornerGravity = Gravity.TOP or Gravity.END
        }
        val overlay = DownloadProgressOverlay(context, 16f)
        // The tag must be set before `updateBadge`, which reads it back. `refreshAppStates` also
        // finds badges through this tag.
        root.tag = AppCardTag(app, badge, overlay, row.openApp)
        updateBadge(root.tag as AppCardTag, appStates)
        root.addView(
            badge,
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = 0
                rightMargin = 0
            }
        )
        root.addView(overlay, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The image falls back from cover to first screenshot to icon. If all three are blank, no
        // load is started and the image keeps its background colour.
        val imageUrl = app.coverUrl.ifBlank { app.screenshots.firstOrNull().orEmpty() }
            .ifBlank { app.iconUrl }
        if (imageUrl.isNotBlank()) {
            // The request uses the computed card size rather than the measured view size, so it
            // can start before layout.
            RemoteImageCache.load(
                context,
                imageUrl,
                cardSize.first,
                cardSize.second,
                ImagePriority.HIGH
            ) { bitmap -> bitmap?.let(image::setImageBitmap) }
        }
        root.setOnClickListener { onAppCardClick(app, row) }
        return root
    }

    private fun onAppCardClick(app: StoreApp, row: OpsRow) {
        onAppClicked(app, row.openApp)
    }

    /**
     * Builds the square "icon"-style card: a 112 px rounded icon above a single-line marquee
     * title, with a badge and progress overlay like the other cards.
     */
    private fun createMineCard(app: StoreApp, row: OpsRow): FocusOutlineFrame {
        val root = FocusOutlineFrame(context).apply {
            cornerRadiusPx = 24f
            animateScale = 1.05f
            focusedTranslationZ = 20f
            focusedElevation = 8f
            normalBgColor = MineAppCardView.NORMAL_BG_COLOR
            focusBgColor = MineAppCardView.FOCUS_BG_COLOR
            normalBorderColor = Color.TRANSPARENT
            normalBorderWidth = 0f
            focusBorderColor = Color.WHITE
            focusBorderWidth = 4f
            focusBorderInset = true
            clipContentToRadius = true
            isFocusable = true
            isFocusableInTouchMode = true
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
            setPadding(14, 20, 14, 20)
        }
        val iconFrame = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        val image = RoundedImageView(context).apply {
            cornerRadiusPx = 20f
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        iconFrame.addView(image, FrameLayout.LayoutParams(112, 112))
        content.addView(iconFrame, LinearLayout.LayoutParams(112, 112).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val title = MarqueeTextView(context).apply {
            ViewShaker.styleTextView(this, 28f, 0xCCFFFFFF.toInt(), true, shadow = true)
            gravity = Gravity.CENTER
            defaultGravity = Gravity.CENTER
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            text = app.name
        }
        content.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 16
            leftMargin = 8
            rightMargin = 8
        })
        root.addView(content, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val badge = AppStatusBadgeView(context, true).apply {
            cardCornerRadius = 24f
            cornerGravity = Gravity.TOP or Gravity.END
        }
        val overlay = DownloadProgressOverlay(context, 24f)
        root.tag = AppCardTag(app, badge, overlay, row.openApp)
        // The badge is set from `appStates`, so a card built after a bind shows the state from
        // that bind.
        updateBadge(root.tag as AppCardTag, appStates)
        root.addView(
            badge,
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
            }
        )
        root.addView(overlay, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        MarqueeTextHelper.attachMarquee(title, root)
        // On focus the title turns fully white and starts its marquee, and on blur it returns to
        // the dimmer colour.
        root.onFocusVisual = { focused ->
            title.setTextColor(if (focused) Color.WHITE else 0xCCFFFFFF.toInt())
            MarqueeTextHelper.setMarqueeText(title, focused)
        }
        if (app.iconUrl.isNotBlank()) {
            RemoteImageCache.load(
                context,
                app.iconUrl,
                112,
                112,
                ImagePriority.HIGH
            ) { bitmap -> bitmap?.let(image::setImageBitmap) }
        }
        root.setOnClickListener { onMineCardClick(app, row) }
        return root
    }

    private fun onMineCardClick(app: StoreApp, row: OpsRow) {
        onAppClicked(app, row.openApp)
    }

    /**
     * Updates status for the existing cards without rebuilding them. Tagged cards get a badge
     * refresh. Any `AppCardView` frame is rebound instead, and one whose tag is `true` shows
     * INSTALLED as NOT_INSTALLED.
     */
    private fun refreshAppStates(states: StoreState?) {
        rowFrames.flatten().forEach { frame ->
            val tag = frame.tag
            if (tag is AppCardTag) {
                updateBadge(tag, states)
                return@forEach
            }
            val card = frame as? AppCardView ?: return@forEach
            val app = card.app ?: return@forEach
            // Progress defaults to 0 when there are no states or no download entry for the
            // package.
            val progress = states?.downloads?.get(app.packageName)?.progress ?: 0
            val rawState = states?.getAppState(app) ?: StoreAppState.NOT_INSTALLED
            val fullBtn = card.tag as? Boolean == true
            val state = if (rawState == StoreAppState.INSTALLED && fullBtn) {
                StoreAppState.NOT_INSTALLED
            } else {
                rawState
            }
            card.bind(app, AppCardLayout.SEARCH_ITEM, state, progress)
        }
    }

    /**
     * Drops the old navigator and registers every card of the current rows under its
     * "r<row>_i<index>" key. For each direction, a card either gets a redirect to a specific key
     * or a boundary action (a shake, or `onOverstepLeft` for Left).
     */
    private fun rebuildFocusGraph() {
        focusController?.reset()
        val navigator = FocusNavigator(this, preferences, "ops", false)
        focusController = navigator
        rowFrames.forEachIndexed { rowIndex, frames ->
            val rowConfig = currentPage?.rows?.getOrNull(rowIndex)
            val vertical = rowConfig?.direction == "vertical"
            val wrap = rowConfig?.direction == "wrap"
            // A wrap row needs its column count to map between line and column. The coercion keeps
            // the modulo below defined; other directions use 0.
            val colCount = if (wrap) columnCount(rowConfig?.style.orEmpty()).coerceAtLeast(1) else 0
            frames.forEachIndexed { index, frame ->
                val key = keyFor(index, rowIndex)
                // The callback runs when the card gains focus. It records the key, keeps the card
                // visible in its strip and scrolls the page.
                navigator.registerNode(key, "OPS", frame) {
                    lastFocusedKey = key
                    scrollRowToView(rowIndex, frame)
                    scrollToViewIfNeeded(frame)
                }
                // This is the card's column: its position within the grid line, 0 for vertical
                // lists, and its plain index in a horizontal strip.
                val col = if (wrap) index % colCount else if (vertical) 0 else index
                // Every card that starts a line, and every card of a vertical list, hands Left to
                // `onOverstepLeft`.
                if (!vertical && col != 0) {
                    navigator.setRedirect(key, View.FOCUS_LEFT) { keyFor(index - 1, rowIndex) }
                } else {
                    navigator.setHitBoundaryAction(key, View.FOCUS_LEFT) { onOverstepLeft() }
                }
                if (vertical) {
                    navigator.setHitBoundaryAction(key, View.FOCUS_RIGHT) { ViewShaker.shake(it) }
                } else if (wrap) {
                    // Right moves within the grid line. It shakes at the last column, or at the
                    // last card when the final line is short.
                    if (col != colCount - 1 && index != frames.lastIndex) {
                        navigator.setRedirect(key, View.FOCUS_RIGHT) { keyFor(index + 1, rowIndex) }
                    } else {
                        navigator.setHitBoundaryAction(key, View.FOCUS_RIGHT) { ViewShaker.shake(it) }
                    }
                } else if (index < frames.lastIndex) {
                    navigator.setRedirect(key, View.FOCUS_RIGHT) { keyFor(index + 1, rowIndex) }
                } else {
                    navigator.setHitBoundaryAction(key, View.FOCUS_RIGHT) { ViewShaker.shake(it) }
                }
                if (vertical) {
                    if (index > 0) {
                        navigator.setRedirect(key, View.FOCUS_UP) { keyFor(index - 1, rowIndex) }
                    } else if (rowIndex > 0) {
                        // Moving up into the previous row passes `true`, which selects that row's
                        // last card or last grid line, the part nearest to this row.
                        navigator.setRedirect(key, View.FOCUS_UP) { keyForIndex(0, rowIndex - 1, true) }
                    } else {
                        navigator.setHitBoundaryAction(key, View.FOCUS_UP) { ViewShaker.shakeVertical(it) }
                    }
                } else if (wrap) {
                    // In a grid, Up goes one line up in the same column. For example, with 4
                    // columns, index 6 moves to index 2.
                    val above = index - colCount
                    if (above >= 0) {
                        navigator.setRedirect(key, View.FOCUS_UP) { keyFor(above, rowIndex) }
                    } else if (rowIndex > 0) {
                        // From the first grid line, Up enters the previous row at this card's
                        // column.
                        navigator.setRedirect(key, View.FOCUS_UP) { keyForIndex(col, rowIndex - 1, true) }
                    } else {
                        navigator.setHitBoundaryAction(key, View.FOCUS_UP) { ViewShaker.shakeVertical(it) }
                    }
                } else if (rowIndex > 0) {
                    // Horizontal rows map by plain index, which `keyForIndex` clamps. For example,
                    // index 5 moving into a 3-card row lands on index 2.
                    navigator.setRedirect(key, View.FOCUS_UP) { keyForIndex(index, rowIndex - 1, true) }
                } else {
                    navigator.setHitBoundaryAction(key, View.FOCUS_UP) { ViewShaker.shakeVertical(it) }
                }
                if (vertical) {
                    if (index < frames.lastIndex) {
                        navigator.setRedirect(key, View.FOCUS_DOWN) { keyFor(index + 1, rowIndex) }
                    } else if (rowIndex < rowFrames.lastIndex) {
                        // Moving down into the next row passes `false`, which selects its first
                        // card or first grid line.
                        navigator.setRedirect(key, View.FOCUS_DOWN) { keyForIndex(0, rowIndex + 1, false) }
                    } else {
                        navigator.setHitBoundaryAction(key, View.FOCUS_DOWN) { ViewShaker.shakeVertical(it) }
                    }
                } else if (wrap) {
                    // A null result means there is no card below in this grid, and focus then
                    // leaves for the next row.
                    val below = GridIndexer.down(index, frames.size, colCount)
                    if (below != null) {
                        navigator.setRedirect(key, View.FOCUS_DOWN) { keyFor(below, rowIndex) }
                    } else if (rowIndex < rowFrames.lastIndex) {
                        navigator.setRedirect(key, View.FOCUS_DOWN) { keyForIndex(col, rowIndex + 1, false) }
                    } else {
                        navigator.setHitBoundaryAction(key, View.FOCUS_DOWN) { ViewShaker.shakeVertical(it) }
                    }
                } else if (rowIndex < rowFrames.lastIndex) {
                    navigator.setRedirect(key, View.FOCUS_DOWN) { keyForIndex(index, rowIndex + 1, false) }
                } else {
                    navigator.setHitBoundaryAction(key, View.FOCUS_DOWN) { ViewShaker.shakeVertical(it) }
                }
            }
        }
    }

    /**
     * Sets the number of cards per line for each style, with more columns on large screens.
     * Unknown styles, including "landscape", use 4 or 3.
     */
    private fun columnCount(style: String): Int {
        val tv = isTvScreen
        return when (style) {
            "banner" -> 1
            "portrait" -> if (tv) 5 else 4
            "portrait_lg" -> if (tv) 4 else 3
            "landscape_lg" -> if (tv) 4 else 2
            "icon" -> if (tv) 7 else 5
            else -> if (tv) 4 else 3
        }
    }

    /**
     * Returns the card width and height in pixels. The height is the image height for the style,
     * plus the 114 px strip when a non-icon card shows it. Scrolling strips use narrower cards so
     * that the next card stays partly in view.
     */
    private fun cardSize(style: String, showIconStrip: Boolean, reserveOverflow: Boolean): Pair<Int, Int> {
        val tv = isTvScreen
        val availableWidth = availableWidth()
        val columns = columnCount(style)
        val gap = gapFor(style)
        val reserve = if (showIconStrip && style != "icon") 114 else 0
        if (reserveOverflow) {
            val width = when {
                // An overflowing banner takes 86% of the width on large screens. On other screens
                // it takes the width minus the 122 px guide and a gap, with at least 1000 px.
                style == "banner" -> if (tv) (availableWidth * 0.86f).toInt() else (availableWidth - 122 - gap).coerceAtLeast(1000)
                else -> ((availableWidth - 122 - gap * columns) / columns).coerceAtLeast(100)
            }
            val imageHeight = when (style) {
                "banner" -> (width * 9 / 16).coerceAtMost(428)
                "portrait" -> width * 4 / 3
                "portrait_lg" -> width * 4 / 3
                "landscape_lg" -> (width * 260f / 494f).toInt()
                "icon" -> width
                else -> (width * 260f / 494f).toInt()
            }
            return width to imageHeight + reserve
        }
        // On other screens, "landscape" and "icon" use fixed sizes whatever the width.
        if (!tv && style == "landscape") return 494 to 260 + reserve
        if (!tv && style == "icon") return 282 to 282
        if (style == "banner") {
            val imageHeight = (availableWidth * 9 / 16).coerceAtMost(428)
            return availableWidth to imageHeight + reserve
        }
        // Example: with width 1650, gap 28 and 4 columns, the width is (1650 − 84) / 4 = 391. The
        // default height is then 391 × 260 / 494 = 205, or 319 with the strip.
        val width = (availableWidth - gap * (columns - 1)) / columns
        val imageHeight = when (style) {
            "portrait" -> width * 4 / 3
            "portrait_lg" -> width * 4 / 3
            "icon" -> width
            else -> (width * 260f / 494f).toInt()
        }
        return width to imageHeight + reserve
    }

    /**
     * Returns the measured panel width minus both side paddings, never less than 800. Before
     * measurement it starts from the design width minus 270; for example, 1920 − 270 − 72 = 1578
     * on a large screen.
     */
    private fun availableWidth(): Int {
        val designWidth = TvScreenScaler.getScreenDesignWidth(context)
        val outerPadding = (if (isTvScreen) 36 else 48) * 2
        val rawWidth = if (width > 0) width else designWidth - 270
        return (rawWidth - outerPadding).coerceAtLeast(800)
    }

    /**
     * Sets the horizontal spacing between cards of a line. `buildRow`, `cardSize` and
     * `scrollRowToView` must all use it, so that computed sizes match the layout.
     */
    private fun gapFor(style: String): Int {
        val tv = isTvScreen
        return when (style) {
            "banner" -> if (tv) 20 else 36
            "icon" -> if (tv) 24 else 36
            else -> if (tv) 28 else 36
        }
    }

    /**
     * Sets the vertical spacing between lines of a wrap grid or cards of a vertical list.
     */
    private fun rowGapFor(style: String): Int {
        val tv = isTvScreen
        return when (style) {
            "banner" -> if (tv) 20 else 24
            "icon" -> 36
            else -> if (tv) 28 else 36
        }
    }

    /**
     * Turns a column or index from a neighbouring row into a key in row `rowIndex`, or null for a
     * missing or empty row. `fromBelow` picks the end of a vertical list or the last line
     * of a grid. For example, 10 cards in 4 columns with previousIndex 2 gives 8 + 2 = 10, which
     * is clamped to 9.
     */
    private fun keyForIndex(previousIndex: Int, rowIndex: Int, fromBelow: Boolean): String? {
        val frames = rowFrames.getOrNull(rowIndex) ?: return null
        if (frames.isEmpty()) return null
        val rowConfig = currentPage?.rows?.getOrNull(rowIndex)
        if (rowConfig?.direction == "vertical") {
            return keyFor(if (fromBelow) frames.lastIndex else 0, rowIndex)
        }
        if (rowConfig?.direction == "wrap") {
            val columns = columnCount(rowConfig.style).coerceAtLeast(1)
            val last = frames.lastIndex
            return if (fromBelow) {
                // Same column in the last line of the grid.
                keyFor((last / columns * columns + previousIndex).coerceAtMost(last), rowIndex)
            } else {
                // Entering a grid from above picks a card in its first line, clamped to the column
                // count and to the number of cards.
                keyFor(previousIndex.coerceIn(0, (columns - 1).coerceAtMost(last)), rowIndex)
            }
        }
        val index = previousIndex.coerceIn(0, frames.lastIndex)
        return keyFor(index, rowIndex)
    }

    /**
     * The argument order is index first and row second, while the key text puts the row first. For
     * example, `keyFor(5, 2)` gives "r2_i5".
     */
    private fun keyFor(index: Int, rowIndex: Int): String = "r${rowIndex}_i$index"

    /**
     * Scrolls the page so that the focused card sits comfortably in view. Cards in the first line
     * of the first row scroll the page to 0. A tall card is placed 24 px below the top. Other
     * cards go about a third of the way down, or lower when a row title sits above them.
     */
    private fun scrollToViewIfNeeded(view: View) {
        // The viewport excludes the 8 px top and 60 px bottom padding. Nothing happens before
        // layout.
        val viewport = pageScroll.height - pageScroll.paddingTop - pageScroll.paddingBottom
        if (viewport <= 0) return
        val maxScroll = (rowContainer.height - viewport).coerceAtLeast(0)
        var target = 0
        if (!isFirstInRow(view)) {
            // Offset of the view inside the row container, and the row section that holds it.
            var top = view.top
            var current = view
            var section: View? = null
            while (true) {
                val parent = current.parent as? View ?: break
                if (parent === rowContainer) {
                    section = current
                    break
                }
                top += parent.top
                current = parent
            }
            // A card at least as tall as the viewport minus 48 is top-aligned with a 24 px margin.
            target = if (view.height >= viewport - 48) {
                (top - 24).coerceIn(0, maxScroll)
            } else {
                // The title space is the card's offset inside its section, capped at 120. It is 0
                // for cards at the section top when the row has no title.
                val titleSpace = (top - (section?.top ?: top)).coerceIn(0, 120)
                val offset = if (titleSpace > 0) {
                    (viewport * 0.22f).toInt().coerceAtLeast(24) + titleSpace
                } else {
                    ((viewport - view.height) * 0.34f).toInt().coerceAtLeast(24)
                }
                (top - offset).coerceIn(0, maxScroll)
            }
        }
        val dy = target - pageScroll.scrollY
        // Changes of 4 px or less are ignored, to avoid tiny animated jitters during focus moves.
        if (abs(dy) > 4) {
            val startedAt = SystemClock.uptimeMillis()
            animateScrollY(target)
            if (AppLog.isEnabled(Log.VERBOSE)) {
                val tag = "content-move".takeUnless { it.isBlank() } ?: "DemoMarket"
                val message = runCatching {
                    "ops-scroll mode=${if (rapidKeys) "rapid" else "smooth"} dy=$dy " +
                        "took=${SystemClock.uptimeMillis() - startedAt}ms"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                Log.i(tag, message, null)
            }
        }
    }

    /**
     * Scrolls only horizontal strips. Banners are centred, except that the first card aligns left
     * and the last aligns right. Other overflowing strips keep a 122 px guide plus a gap beyond
     * the focused card. Strips that fit are scrolled only enough to show the card.
     */
    private fun scrollRowToView(rowIndex: Int, view: View) {
        val scroller = rowScrollers.getOrNull(rowIndex) ?: return
        if (scroller !is HorizontalScrollView) return
        val rowConfig = currentPage?.rows?.getOrNull(rowIndex)
        val items = rowFrames.getOrNull(rowIndex).orEmpty()
        val visibleWidth = if (scroller.width > 0) scroller.width else availableWidth()
        val overflow = rowConfig?.direction != "vertical" && rowConfig?.direction != "wrap"
        if (rowConfig?.style == "banner" && overflow && items.size > 1) {
            val index = items.indexOfFirst { it === view }
            // Before layout, the banner position is estimated from the computed card size and gap.
            val itemWidth = if (view.width > 0) view.width else cardSize("banner", rowConfig.showIcon, true).first
            val spacing = gapFor("banner")
            val itemLeft = if (view.width > 0) view.left else index * (itemWidth + spacing)
            val itemRight = if (view.width > 0) view.right else itemLeft + itemWidth
            // Example: with a visible width of 1650 and a card of 1419, the margin is 115. Card 1
            // at left 1439 gives a target of 1324.
            val margin = (visibleWidth - itemWidth) / 2
            val target = when (index) {
                0 -> 0
                items.lastIndex -> max(itemRight - visibleWidth, 0)
                else -> max(itemLeft - margin, 0)
            }
            animateScrollX(scroller, target)
            return
        }
        val style = rowConfig?.style.orEmpty()
        val columns = columnCount(style)
        val horizontal = overflow && !(rowConfig?.direction == "wrap") && items.size > columns
        val target = if (horizontal) {
            val index = items.indexOfFirst { it === view }
            val spacing = gapFor(style)
            val guide = 122
            val itemLeft = view.left
            val itemRight = view.right
            when {
                index == 0 -> 0
                index == items.lastIndex -> max(itemRight - visibleWidth, 0)
                // Example: with scrollX 0, a visible width of 1650, a card right edge of 1600 and
                // spacing 28, 1750 > 1650, so the target is 100.
                itemRight + spacing + guide > scroller.scrollX + visibleWidth -> {
                    max(itemRight + spacing + guide - visibleWidth, 0)
                }
                itemLeft - spacing - guide < scroller.scrollX -> {
                    max(itemLeft - spacing - guide, 0)
                }
                else -> null
            }
        } else {
            val itemLeft = view.left
            val itemRight = view.right
            val currentLeft = scroller.scrollX
            when {
                itemLeft < currentLeft -> itemLeft
                itemRight > currentLeft + visibleWidth -> max(itemRight - visibleWidth, 0)
                else -> null
            }
        }
        target?.let { animateScrollX(scroller, it) }
    }

    /**
     * Returns true only for a card in the page's first row that sits in its first line: any card
     * of a horizontal strip, the first wrap line, or index 0 of a vertical list.
     */
    private fun isFirstInRow(view: View): Boolean {
        val index = rowFrames.firstOrNull()?.indexOfFirst { it === view } ?: return false
        if (index < 0) return false
        val rowConfig = currentPage?.rows?.firstOrNull() ?: return index == 0
        return when (rowConfig.direction) {
            "wrap" -> index < columnCount(rowConfig.style).coerceAtLeast(1)
            "vertical" -> index == 0
            else -> true
        }
    }

    /**
     * There is one page animator and one animator per strip. Starting a new animation cancels the
     * running one for the same view, so two animators never drive the same scroll property.
     */
    private var scrollAnimator: ObjectAnimator? = null
    private val scrollAnimators = HashMap<View, ObjectAnimator>()

    private fun animateScrollY(target: Int) {
        val current = pageScroll.scrollY
        if (current == target) return
        scrollAnimator?.cancel()
        scrollAnimator = ObjectAnimator.ofInt(pageScroll, "scrollY", current, target).apply {
            // Rapid key input halves the duration, so the scroll keeps up with fast focus moves.
            duration = if (rapidKeys) 160L else 320L
            interpolator = OpsPanel.interpolator
            start()
        }
    }

    private fun animateScrollX(view: HorizontalScrollView, target: Int) {
        val current = view.scrollX
        if (current == target) return
        scrollAnimators[view]?.cancel()
        scrollAnimators[view] = ObjectAnimator.ofInt(view, "scrollX", current, target).apply {
            duration = if (rapidKeys) 120L else 220L
            this.interpolator = OpsPanel.interpolator
            start()
        }
    }

    /**
     * Maps the app's state to a badge. Rows with `openWhenInstalled` hide the installed and
     * downloading badges. The overlay always gets the download progress, an installing flag, and a
     * flag that is true only for such rows while downloading or installing.
     */
    private fun updateBadge(tag: AppCardTag, states: StoreState?) {
        val appState = states?.getAppState(tag.app)
        when (appState) {
            StoreAppState.INSTALLED -> tag.badge.setStatus(
                if (tag.openWhenInstalled) AppStatusBadgeView.Status.NONE else AppStatusBadgeView.Status.INSTALLED
            )
            StoreAppState.UPDATE -> tag.badge.setStatus(AppStatusBadgeView.Status.UPDATE)
            StoreAppState.DOWNLOADING -> {
                val progress = states?.downloads?.get(tag.app.packageName)?.progress ?: 0
                tag.badge.setStatus(
                    if (tag.openWhenInstalled) AppStatusBadgeView.Status.NONE else AppStatusBadgeView.Status.DOWNLOADING,
                    "$progress%"
                )
            }
            else -> tag.badge.setStatus(AppStatusBadgeView.Status.NONE)
        }
        val busy = appState == StoreAppState.DOWNLOADING || appState == StoreAppState.INSTALLING
        tag.overlay?.showProgress(
            states?.downloads?.get(tag.app.packageName)?.progress ?: 0,
            appState == StoreAppState.INSTALLING,
            tag.openWhenInstalled && busy
        )
    }

    /**
     * Read on every access rather than cached, so sizes follow the screen class whenever they are
     * computed.
     */
    private val isTvScreen: Boolean
        get() = TvScreenScaler.isLargeScreen(context)

    /**
     * Stored in a card's view tag so that badge and overlay can be refreshed later without
     * searching the card's children.
     */
    private class AppCardTag(
        val app: StoreApp,
        val badge: AppStatusBadgeView,
        val overlay: DownloadProgressOverlay?,
        val openWhenInstalled: Boolean
    )

    /**
     * Horizontal strip whose drawing clip is widened by 48 px on each side and 30 px above and
     * below the visible area. This lets focused cards at the edges draw their enlarged outline.
     */
    private class RowScrollView(context: Context) : HorizontalScrollView(context) {
        override fun dispatchDraw(canvas: Canvas) {
            if (width <= 0 || height <= 0) {
                super.dispatchDraw(canvas)
                return
            }
            val clipLeft = scrollX - 48
            val clipTop = scrollY - 30
            val clipRight = scrollX + width + 48
            val clipBottom = scrollY + height + 30
            val saved = canvas.save()
            canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saved)
        }

        // Returning false stops the scroll view from handling arrow keys itself, so focus keys
        // reach the navigator.
        override fun executeKeyEvent(event: KeyEvent): Boolean = false

        // Returning false stops Android focus from auto-scrolling the strip; `scrollRowToView`
        // animates it instead.
        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean = false
    }

    /**
     * Page scroll view with the clip widened 48 px to the left, right and bottom, but not above
     * the visible top.
     */
    private class PageScrollView(context: Context) : ScrollView(context) {
        override fun dispatchDraw(canvas: Canvas) {
            val gap = 48
            val saved = canvas.save()
            canvas.clipRect(scrollX - gap, scrollY, scrollX + width + gap, scrollY + height + gap)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saved)
        }

        /**
         * As in `RowScrollView`, key scrolling and focus-driven auto-scrolling are disabled in
         * favour of `animateScrollY`.
         */
        override fun executeKeyEvent(event: KeyEvent): Boolean = false

        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean = false
    }

    companion object {
        /**
         * Cubic-bezier ease-out shared by both scroll animators: fast at the start, then settling
         * gently on the target.
         */
        private val interpolator = PathInterpolatorCompat.create(0.22f, 1f, 0.36f, 1f)
    }
}
