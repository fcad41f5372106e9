/*
 * Builds a horizontally scrolling row of ranking columns, each a rounded card with a coloured
 * header, up to six ranked apps and a trailing "more" entry, and drives D-pad focus across them.
 * bind() rebuilds the views and fills columnFrames, a list of focusable frames per column, then
 * rebuildFocusGroup() registers every frame with a FocusNavigator under a "col_{c}_item_{i}" key.
 * Those keys tie everything together: the navigator's redirects, restoreFocus() parsing and the
 * remembered focusedKey and pendingKey all depend on the item index matching a frame's position in
 * columnFrames. Key events go through handleKeyEvent(), which passes movement to the navigator,
 * and focus callbacks keep the focused column in view through an animated scroll.
 */
package com.sydavex.appstore.ui.market

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.cache.AppStorePrefs
import app.image.RemoteImageCache
import app.log.AppLogger
import res.CategoryLogos
import app.store2.RankingColumn
import app.store2.RankingPage
import app.store2.StoreApp
import app.store2.StoreState
import app.ui.style.ViewShaker
import com.sydavex.appstore.platform.media.ImagePriority
import com.sydavex.appstore.ui.common.LucideIconView
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.common.RoundedImageView
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.FocusOutlineFrame

class RankingPanel(
    context: Context,
    private val preferences: AppStorePrefs,
    private val onAppClicked: (StoreApp) -> Unit,
    private val onOverstepLeft: () -> Unit
) : LinearLayout(context) {
    /**
     * Called from the "more" entry with that entry's column; when unset, the click still records
     * the key for focus restoration.
     */
    var onCategoryClicked: ((RankingColumn) -> Unit)? = null

    private val columnsContainer = LinearLayout(context)
    private val columnScroll = ColumnScrollView(context)
    /**
     * Indexed as [column][row], with rows in the same order as the keys; the last row of every
     * column is always its "more" frame, so no inner list is ever empty.
     */
    private val columnFrames = ArrayList<ArrayList<FocusOutlineFrame>>()
    private var focusNavigator: FocusNavigator? = null
    private var page: RankingPage? = null
    /**
     * Key of the frame that most recently reported focus.
     */
    private var focusedKey: String? = null
    /**
     * Set only by a "more" click and kept until a different key gains focus, so restoreFocus() can
     * return to the entry that opened the category.
     */
    private var pendingKey: String? = null
    private var scrollAnimator: ObjectAnimator? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(0, 0, 0, 0)
        clipChildren = false
        clipToPadding = false

        columnScroll.apply {
            isHorizontalScrollBarEnabled = false
            isFocusable = false
            clipChildren = false
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(48, 132, 48, 132)
        }
        columnsContainer.apply {
            orientation = HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        columnScroll.addView(columnsContainer, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        addView(columnScroll, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Duration grows with distance and is clamped: 200 px gives 100 + 40 = 140 ms, and 400 px
     * gives 180 ms, the upper limit.
     */
    private fun animateScrollTo(targetX: Int) {
        val startX = columnScroll.scrollX
        if (startX == targetX) return
        // Cancelling first lets a new target take over from a scroll that is still running,
        // instead of two animators fighting over scrollX.
        scrollAnimator?.cancel()
        val duration = (100L + (Math.abs(targetX - startX) / 5)).coerceIn(100L, 180L)
        scrollAnimator = ObjectAnimator.ofInt(columnScroll, "scrollX", startX, targetX).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    fun bind(page: RankingPage, state: StoreState) {
        // Skips the rebuild when the same page is already bound, which keeps the existing focus
        // keys and views.
        if (this.page == page && focusNavigator != null) return
        this.page = page
        columnsContainer.removeAllViews()
        columnFrames.clear()

        // Each column is assigned its colours, logo and "more" text from its title, with the
        // column index as the fallback palette position.
        page.columns.forEachIndexed { columnIndex, column ->
            val visual = styleFor(column.title, columnIndex)
            val colLayout = LinearLayout(context).apply {
                orientation = VERTICAL
                clipChildren = false
                clipToPadding = false
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(-14136408, -13871693)
                ).apply {
                    cornerRadius = 24f
                }
            }

            colLayout.addView(
                createColumnHeader(column.title, visual),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 86)
            )

            val frames = ArrayList<FocusOutlineFrame>()
            // Shows at most six apps; a missing or non-positive rank falls back to the 1-based
            // position, so the third app without a rank shows 3.
            column.apps.take(6).forEachIndexed { appIndex, app ->
                val rank = app.rank.takeIf { it > 0 } ?: (appIndex + 1)
                // The rank-1 entry gets the taller hero row and no divider above it, so it sits
                // directly under the header.
                if (rank == 1) {
                    val hero = createHeroItemFrame(app, visual)
                    frames.add(hero)
                    colLayout.addView(
                        hero,
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 128)
                    )
                } else {
                    colLayout.addView(divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
                    val frame = createRankedItemFrame(app, rank, visual)
                    frames.add(frame)
                    colLayout.addView(
                        frame,
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 104)
                    )
                }
            }
            colLayout.addView(divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            // frames.size is read before the "more" frame is added, so its key index equals its
            // row, e.g. 6 when six apps are shown.
            val moreFrame = createMoreFrame(column, visual, columnIndex, frames.size)
            frames.add(moreFrame)
            colLayout.addView(
                moreFrame,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 82)
            )

            columnFrames.add(frames)
            // Columns are 580 px wide with a 32 px gap between them, the same gap that
            // scrollToChild() adds around a column.
            val columnParams = LinearLayout.LayoutParams(580, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (columnIndex > 0) {
                columnParams.leftMargin = 32
            }
            columnsContainer.addView(colLayout, columnParams)
        }

        // The navigator is rebuilt only after every column is in columnFrames, because the left
        // and right redirects look up neighbouring columns by index.
        rebuildFocusGroup()
    }

    fun focusFirstItem() {
        focusedKey = null
        pendingKey = null
        // The target key is always column 0, row 0, whenever any column exists.
        val firstAppKey = columnFrames.firstOrNull { it.isNotEmpty() }?.let { "col_0_item_0" }
        if (firstAppKey != null) {
            focusNavigator?.focusByReason("ranking_init", firstAppKey)
        }
    }

    /**
     * Returns false when no target can be resolved or its node has no view, letting the caller
     * fall back to other focus handling.
     */
    fun restoreFocus(): Boolean {
        // A pending "more" key is preferred over the last focused key, but only if the current
        // navigator still knows it; otherwise the first item is used.
        val targetKey = (pendingKey ?: focusedKey)?.takeIf { focusNavigator?.containsFocusableKey(it) ?: false }
            ?: columnFrames.firstOrNull { it.isNotEmpty() }?.let { "col_0_item_0" }
        if (targetKey == null) return false

        val target = focusNavigator?.findNodeByKey(targetKey)
        val child = target?.view ?: return false
        // Clears the highlight on every other frame without animation, so only one frame looks
        // focused after restoring.
        columnFrames.flatten().forEach { frame ->
            if (frame !== child) frame.applyFocusState(false, false)
        }
        // Reads the column number back from the key: "col_2_item_5" becomes "2_item_5", then "2",
        // giving column 2; a key that fails to parse falls back to column 0.
        val colIndex = targetKey.substringAfter("col_").substringBefore("_item_").toIntOrNull() ?: 0
        scrollToChild(colIndex)
        // Scrolls once more after layout, because scrollToChild() returns early while the scroll
        // view still has zero width.
        child.post { scrollToChild(colIndex) }
        child.requestFocus()
        (child as? FocusOutlineFrame)?.applyFocusState(true, false)
        focusNavigator?.focusByReason("ranking_restore", targetKey)
        return true
    }

    /**
     * Returns true for select keys whatever the focus state, and otherwise reports whether the
     * navigator consumed the event.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Select keys are consumed on both down and up, but the click fires only on
                // release, so a held key does not click repeatedly.
                if (event.action == KeyEvent.ACTION_UP) {
                    findFocus()?.performClick()
                }
                return true
            }
        }
        // Only up and down key presses are timed; the zero value marks events that are not logged.
        val moveStartMs = if ((event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
            event.action == KeyEvent.ACTION_DOWN
        ) {
            SystemClock.uptimeMillis()
        } else {
            0L
        }
        val handled = focusNavigator?.onKeyEvent(event, currentFocus()) ?: false
        if (moveStartMs != 0L) {
            val direction = if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) "UP" else "DOWN"
            logInfo("content-move") {
                "rank $direction repeat=${event.repeatCount} handle=${SystemClock.uptimeMillis() - moveStartMs}ms"
            }
        }
        return handled
    }

    /**
     * True when this panel or any frame inside it holds focus.
     */
    fun hasFocusWithin(): Boolean = hasFocus()

    /**
     * Stops any running scroll and drops every frame's highlight at once, without animation.
     */
    fun clearFocusVisuals() {
        scrollAnimator?.cancel()
        columnFrames.flatten().forEach { frame ->
            frame.applyFocusState(focused = false, animated = false)
        }
    }

    /**
     * The rank-1 row uses the column's accent background both normally and when focused, so it
     * always stands out; focus adds the border, shadow and scale.
     */
    private fun createHeroItemFrame(app: StoreApp, visual: CategoryVisual): FocusOutlineFrame {
        return FocusOutlineFrame(context).apply frame@{
            normalCornerRadiusPx = 0f
            focusedCornerRadiusPx = 16f
            cornerRadiusPx = 16f
            animateScale = 1.04f
            focusBorderWidth = 4f
            focusBorderInset = true
            focusedTranslationZ = 20f
            normalBgColor = visual.rank1BgColor
            focusBgColor = visual.rank1BgColor
            focusBorderColor = Color.WHITE
            focusShadowColor = 0x66FFFFFF
            focusShadowRadius = 14f
            isFocusableInTouchMode = true
            // Child views cannot take focus, so the frame itself stays the node that the navigator
            // registers and moves between.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            clipChildren = false
            clipToPadding = false

            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setGravity(Gravity.CENTER_VERTICAL)
                setPadding(20, 0, 20, 0)
                clipChildren = false
                clipToPadding = false
            }
            row.addView(
                RankNumberView(context).apply {
                    isHero = true
                    rank = 1
                },
                LinearLayout.LayoutParams(56, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            val cover = RoundedImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                cornerRadiusPx = 20f
            }
            row.addView(cover, LinearLayout.LayoutParams(82, 82).apply {
                leftMargin = 16
            })
            row.addView(MarqueeTextView(context).apply {
                ViewShaker.styleTextView(this, 36f, Color.WHITE, true)
                text = app.name
                defaultGravity = Gravity.START or Gravity.CENTER_VERTICAL
                attachHost(this@frame)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = 16
            })

            addView(row, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // Nothing is loaded for a blank URL, and a null bitmap leaves the cover empty; the
            // image is requested at the cover's 82 px size.
            if (app.iconUrl.isNotBlank()) {
                RemoteImageCache.load(context, app.iconUrl, 82, 82, ImagePriority.HIGH) { bitmap ->
                    if (bitmap != null) cover.setImageBitmap(bitmap)
                }
            }

            setOnClickListener { onAppClicked(app) }
        }
    }

    /**
     * Same layout as the hero row, but smaller, and with a transparent background that takes the
     * column's accent colour only while focused.
     */
    private fun createRankedItemFrame(app: StoreApp, rank: Int, visual: CategoryVisual): FocusOutlineFrame {
        return FocusOutlineFrame(context).apply frame@{
            normalCornerRadiusPx = 0f
            focusedCornerRadiusPx = 16f
            cornerRadiusPx = 16f
            animateScale = 1.04f
            focusBorderWidth = 4f
            focusBorderInset = true
            focusedTranslationZ = 20f
            normalBgColor = Color.TRANSPARENT
            focusBgColor = visual.rank1BgColor
            focusBorderColor = Color.WHITE
            focusShadowColor = 0x66FFFFFF
            focusShadowRadius = 14f
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            clipChildren = false
            clipToPadding = false

            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setGravity(Gravity.CENTER_VERTICAL)
                setPadding(20, 0, 20, 0)
                clipChildren = false
                clipToPadding = false
            }
            row.addView(
                RankNumberView(context).apply {
                    isHero = false
                    this.rank = rank
                },
                LinearLayout.LayoutParams(56, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            val cover = RoundedImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                cornerRadiusPx = 18f
            }
            row.addView(cover, LinearLayout.LayoutParams(72, 72).apply {
                leftMargin = 16
            })
            row.addView(MarqueeTextView(context).apply {
                ViewShaker.styleTextView(this, 32f, Color.WHITE, true)
                text = app.name
                defaultGravity = Gravity.START or Gravity.CENTER_VERTICAL
                attachHost(this@frame)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = 16
            })

            addView(row, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            if (app.iconUrl.isNotBlank()) {
                // Requested at 72 px to match this row's smaller cover.
                RemoteImageCache.load(context, app.iconUrl, 72, 72, ImagePriority.HIGH) { bitmap ->
                    if (bitmap != null) cover.setImageBitmap(bitmap)
                }
            }

            setOnClickListener { onAppClicked(app) }
        }
    }

    /**
     * Only the top corners are rounded, matching the column card's 24 px radius, and a title
     * ending in 排行榜 is shortened to 排行.
     */
    private fun createColumnHeader(title: String, visual: CategoryVisual): View {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(
                    24f, 24f, 24f, 24f,
                    0f, 0f, 0f, 0f
                )
                setColor(visual.headerColor)
            }
            addView(LucideIconView(context).apply {
                setImageResource(visual.logoRes)
                setColorFilter(Color.WHITE)
            }, LinearLayout.LayoutParams(40, 40).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
            addView(TextView(context).apply {
                ViewShaker.styleTextView(this, 42f, Color.WHITE, true)
                text = title.replace("排行榜", "排行")
                setIncludeFontPadding(false)
                gravity = Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = 4
                gravity = Gravity.CENTER_VERTICAL
            })
        }
    }

    private fun createMoreFrame(
        column: RankingColumn,
        visual: CategoryVisual,
        colIndex: Int,
        itemCount: Int
    ): FocusOutlineFrame {
        // Focusing this frame gives it a translucent white fill instead of the column colour.
        return FocusOutlineFrame(context).apply {
            normalCornerRadiusPx = 0f
            focusedCornerRadiusPx = 16f
            cornerRadiusPx = 16f
            animateScale = 1.04f
            focusBorderWidth = 4f
            focusBorderInset = true
            focusedTranslationZ = 20f
            normalBgColor = Color.TRANSPARENT
            focusBgColor = 0x38FFFFFF
            focusBorderColor = Color.WHITE
            focusShadowColor = 0x66FFFFFF
            focusShadowRadius = 14f
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            clipChildren = false
            clipToPadding = false

            val label = TextView(context).apply {
                ViewShaker.styleTextView(this, 30f, Color.WHITE, true)
                text = visual.moreText
                gravity = Gravity.CENTER
                setIncludeFontPadding(false)
                onFocusVisual = { focused ->
                    setTextColor(if (focused) Color.WHITE else 0xEEFFFFFF.toInt())
                }
            }
            addView(label, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            val itemKey = "col_${colIndex}_item_${itemCount}"
            // Recording the key as both focused and pending means restoreFocus() returns to this
            // entry after the category screen opens.
            setOnClickListener {
                setFocusedKey(itemKey)
                pendingKey = itemKey
                onCategoryClicked?.invoke(column)
            }
        }
    }

    /**
     * The old navigator is reset before a new one replaces it, so its registrations are not left
     * behind.
     */
    private fun rebuildFocusGroup() {
        focusNavigator?.reset()
        val group = FocusNavigator(
            this,
            preferences,
            "ranking",
            false
        )
        focusNavigator = group

        // Each frame is registered under a per-column group key "COL_{c}" and gets one action for
        // every direction.
        columnFrames.forEachIndexed { colIndex, frames ->
            frames.forEachIndexed { itemIndex, frame ->
                val itemKey = "col_${colIndex}_item_$itemIndex"
                val columnKey = "COL_$colIndex"
                group.registerNode(itemKey, columnKey, frame, onFocus = {
                    setFocusedKey(itemKey)
                    scrollToChild(colIndex)
                    logInfo("ranking-focus") {
                        "col=$colIndex row=$itemIndex key=$itemKey"
                    }
                })
                // Moving left from the first column leaves the panel through onOverstepLeft
                // instead of stopping.
                if (colIndex == 0) {
                    group.setHitBoundaryAction(itemKey, View.FOCUS_LEFT) { _ ->
                        onOverstepLeft()
                    }
                } else {
                    // Horizontal moves keep the row where possible and clamp it to the neighbour's
                    // last row: row 6 moving into a column of four frames lands on row 3, that
                    // column's "more" entry.
                    group.setRedirect(itemKey, View.FOCUS_LEFT) {
                        columnFrames[colIndex - 1].let { prevList ->
                            if (prevList.isEmpty()) null
                            else "col_${colIndex - 1}_item_${itemIndex.coerceAtMost(prevList.lastIndex)}"
                        }
                    }
                }
                if (colIndex < columnFrames.lastIndex) {
                    group.setRedirect(itemKey, View.FOCUS_RIGHT) {
                        columnFrames[colIndex + 1].let { nextList ->
                            if (nextList.isEmpty()) null
                            else "col_${colIndex + 1}_item_${itemIndex.coerceAtMost(nextList.lastIndex)}"
                        }
                    }
                } else {
                    // The last column has no right neighbour, so the frame pulses in place.
                    group.setHitBoundaryAction(itemKey, View.FOCUS_RIGHT) { view ->
                        ViewShaker.pulse(view)
                    }
                }
                // Vertical moves stay inside the column, and the top and bottom rows shake at the
                // edge instead of leaving it.
                if (itemIndex == 0) {
                    group.setHitBoundaryAction(itemKey, View.FOCUS_UP) { view ->
                        ViewShaker.shake(view)
                    }
                } else {
                    group.setRedirect(itemKey, View.FOCUS_UP) {
                        "col_${colIndex}_item_${itemIndex - 1}"
                    }
                }
                if (itemIndex < frames.lastIndex) {
                    group.setRedirect(itemKey, View.FOCUS_DOWN) {
                        "col_${colIndex}_item_${itemIndex + 1}"
                    }
                } else {
                    group.setHitBoundaryAction(itemKey, View.FOCUS_DOWN) { view ->
                        ViewShaker.shake(view)
                    }
                }
            }
        }
    }

    /**
     * Scrolls only when the column plus a 32 px margin on either side is outside the visible
     * width. Example: visible width 1824 and column 3 spanning 1836–2416 gives a right edge of
     * 2448, so from scroll 0 it scrolls to 2448 − 1824 + 20 = 644.
     */
    private fun scrollToChild(index: Int) {
        val child = columnsContainer.getChildAt(index) ?: return
        val childLeft = child.left - 32
        val childRight = child.right + 32
        val viewWidth = columnScroll.width - columnScroll.paddingLeft - columnScroll.paddingRight
        if (viewWidth <= 0) return

        val currentScroll = columnScroll.scrollX
        if (childLeft < currentScroll) {
            // When scrolling left, the column's left edge lands 52 px in from the view's edge,
            // never below scroll position 0.
            animateScrollTo((child.left - 52).coerceAtLeast(0))
        } else if (childRight > currentScroll + viewWidth) {
            animateScrollTo(childRight - viewWidth + 20)
        }
    }

    /**
     * A pending key is dropped as soon as focus settles on any other key, so it survives only
     * until the user moves away.
     */
    private fun setFocusedKey(key: String) {
        focusedKey = key
        if (pendingKey != null && pendingKey != key) pendingKey = null
    }

    private fun currentFocus(): View? = findFocus()

    private fun divider(): View = View(context).apply {
        setBackgroundColor(0x30FFFFFF.toInt())
    }

    // Logs only when verbose logging is enabled; a failing message is logged as a note instead of thrown.
    private inline fun logInfo(tag: String, message: () -> String) {
        if (AppLogger.isLoggable(Log.VERBOSE)) {
            val logTag = tag.takeIf { it.isNotBlank() } ?: "DemoMarket"
            val text = runCatching { message() }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            Log.i(logTag, text, null)
        }
    }

    companion object {
        data class CategoryVisual(
            val headerColor: Int,
            val rank1BgColor: Int,
            val accentColor: Int,
            val logoRes: Int,
            val moreText: String
        )

        /**
         * The first matching keyword group wins, so a title containing both 游戏 and 应用 gets the
         * game style. Titles that match no group cycle through six palettes by index % 6, so
         * column 7 reuses column 1's colours, and their "more" text drops 排行榜 or 榜 from the title.
         */
        fun styleFor(title: String, index: Int): CategoryVisual {
            val normalized = title.trim()
            return when {
                normalized.contains("影视") || normalized.contains("电影") || normalized.contains("视频") -> {
                    CategoryVisual(-12422926, -14001424, -10443270, CategoryLogos.MOVIE, "更多影视应用")
                }
                normalized.contains("游戏") -> {
                    CategoryVisual(-13642152, -15157436, -13315175, CategoryLogos.GAME, "更多游戏应用")
                }
                normalized.contains("软件") || normalized.contains("应用") -> {
                    CategoryVisual(-23258, -689152, -278748, CategoryLogos.SOFTWARE, "更多软件应用")
                }
                normalized.contains("电视剧") || normalized.contains("剧集") || normalized.contains("点播") -> {
                    CategoryVisual(-10846472, -12950798, -5796870, CategoryLogos.TV_SERIES, "更多电视剧应用")
                }
                normalized.contains("工具") || normalized.contains("系统") || normalized.contains("优化") -> {
                    CategoryVisual(-16200731, -16735556, -14494738, CategoryLogos.TOOLS, "更多工具应用")
                }
                normalized.contains("音乐") || normalized.contains("K歌") || normalized.contains("听歌") -> {
                    CategoryVisual(-770171, -2614682, -757066, CategoryLogos.MUSIC, "更多音乐应用")
                }
                else -> {
                    val headerColors = intArrayOf(-12422926, -13642152, -23258, -10846472, -16200731, -770171)
                    val rank1Colors = intArrayOf(-14001424, -15157436, -689152, -12950798, -16735556, -2614682)
                    val accentColors = intArrayOf(-10443270, -13315175, -278748, -5796870, -14494738, -757066)
                    CategoryVisual(
                        headerColor = headerColors[index % 6],
                        rank1BgColor = rank1Colors[index % 6],
                        accentColor = accentColors[index % 6],
                        logoRes = CategoryLogos.DEFAULT,
                        moreText = "更多${title.replace("排行榜", "").replace("榜", "")}应用"
                    )
                }
            }
        }
    }
}
