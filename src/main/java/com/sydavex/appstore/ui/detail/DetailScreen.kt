/*
 * Builds a TV-style app detail page entirely in code. The page scrolls vertically and holds three
 * parts: a header with an icon, text and one action button; a horizontal strip of screenshots; and
 * a row of up to six related apps. A full-screen lightbox sits on top for viewing screenshots. The
 * host pushes StoreState into bindState. If the same app id is bound again, the views are
 * refreshed in place; a new app resets the screenshots and rebuilds all content. Each rebuild
 * registers the cards with a FocusNavigator under the keys "action", "shot_N" and "rec_N", and its
 * redirects define D-pad movement between them. handleKeyEvent sends keys to the lightbox, the
 * back handler, card activation or that navigator, in that order. Opening a related app pushes the
 * current focus key and scroll offsets onto a stack, and a later bind of that app pops them so its
 * position comes back. Image callbacks check generation and token counters or the app bound, so
 * late results never paint over rebuilt views.
 */
package com.sydavex.appstore.ui.detail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.sydavex.appstore.platform.media.ImagePriority
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.common.RoundedImageView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.TouchModeTracker
import app.cache.AppStorePrefs
import app.store2.StoreApp
import app.store2.StoreState
import app.store2.StoreTab
import app.image.RemoteImageCache
import app.ui.style.ViewShaker
import app.text.MarqueeTextHelper
import app.api.ImageUrlResolver

/**
 * onBack fires for Back outside the lightbox. onAction receives the currently bound app when the
 * action button is clicked. The optional onRecommendationClick receives a related app after its
 * focus state has been saved. preferences is handed to every FocusNavigator and is also read
 * directly for the last screenshot focus key.
 */
class DetailScreen(
    context: Context,
    private val preferences: AppStorePrefs,
    private val onBack: () -> Unit,
    private val onAction: (StoreApp) -> Unit,
    private val onRecommendationClick: ((StoreApp) -> Unit)?
) : FrameLayout(context) {
    /**
     * These three scroll subclasses add no behaviour of their own; they only give each scroll
     * container a distinct type.
     */
    private class RecScroll(context: Context?) : HorizontalScrollView(context)
    private class ShotsScroll(context: Context?) : HorizontalScrollView(context)
    private class PageScroll(context: Context?) : ScrollView(context)
    /**
     * A snapshot saved when leaving for a related app: the app left behind, its focused key, the
     * page's vertical offset and the related row's horizontal offset. bindState pops it when that
     * app is shown again.
     */
    private data class DetailFocusStackEntry(
        val appId: String,
        val focusKey: String,
        val pageScrollY: Int,
        val recScrollX: Int
    )

    private val contentLayout = LinearLayout(context)
    private val iconView = RoundedImageView(context)
    private val titleView = TextView(context)
    private val metaView = TextView(context)
    private val descriptionView = TextView(context)
    private val actionButton = FocusOutlineFrame(context)
    private val actionLabel = TextView(context)
    private val screenshotsSection: LinearLayout = LinearLayout(context)
    private val screenshotsTitle = TextView(context)
    private val shotsRow = LinearLayout(context)
    private val shotsScroll: ShotsScroll = ShotsScroll(context)
    /**
     * Kept in the same order as shotUrls and the children of shotsRow, so position i is key
     * "shot_i" and lightbox index i.
     */
    private val shotCards = mutableListOf<ShotCard>()
    /**
     * Bumped on every rebuild or clear. Each card's generation field stores the generation it belongs
     * to, and image callbacks compare against it.
     */
    private var shotsGeneration: Int = 0
    private val recSection: LinearLayout = LinearLayout(context)
    private val recTitle = TextView(context)
    private val recRow = LinearLayout(context)
    private val recScroll: RecScroll = RecScroll(context)
    /**
     * Reused across binds by position. Position i pairs with recApps[i] and with focus key
     * "rec_i".
     */
    private val recCards = mutableListOf<RecCardViews>()
    private val lightbox = FrameLayout(context)
    private val lightboxImage = RoundedImageView(context)
    private val lightboxPrev = ArrowButton(context, pointsRight = false)
    private val lightboxNext = ArrowButton(context, pointsRight = true)

    private var focusGroup: FocusNavigator? = null
    private var currentApp: StoreApp? = null
    /**
     * Incremented for every lightbox image request and on clear. A load callback only applies its
     * bitmap if the token is unchanged.
     */
    private var loadToken: Int = 0
    /**
     * The app id whose views are currently built. A bind with the same id takes the in-place
     * update path instead of a rebuild.
     */
    private var currentAppId: String? = null
    private val pageScroll: PageScroll = PageScroll(context)
    /**
     * The key to focus once a posted focus request runs or focus enters the screen.
     * requestFocusKey consumes it.
     */
    private var pendingFocusKey: String? = null
    /**
     * Set between applying saved scroll offsets and the posted pass that reapplies them. While it
     * is set, focus callbacks skip their smooth scrolls so they cannot override the restored
     * positions.
     */
    private var restoringScroll: Boolean = false
    private var shotUrls: List<String> = listOf()
    private var lightboxIndex = 0
    /**
     * The URL currently in the lightbox. The image is blanked only when this changes.
     */
    private var lightboxImageUrl: String? = null
    private var recApps: List<StoreApp> = listOf()
    /**
     * Used last-in-first-out. openRecApp removes any entry for the same app before pushing, so
     * each app id appears at most once.
     */
    private val focusStack = mutableListOf<DetailFocusStackEntry>()
    /**
     * The entry popped for the app being bound. It is held until the posted restore in bindState
     * finishes.
     */
    private var pendingFocusEntry: DetailFocusStackEntry? = null
    /**
     * Together with lastOpenedAppId, this ignores a second open of the same related app within 500
     * ms.
     */
    private var lastOpenTime: Long = 0
    private var lastOpenedAppId: String? = null

    /**
     * Touch mode can change at any moment. Posting the restyle runs it later on the view's message
     * queue, after the current event is done.
     */
    private val touchModeListener = object : TouchModeTracker.TouchModeListener {
        override fun onTouchModeChanged(isTouchMode: Boolean) {
            post {
                refreshFocusStyle()
                updatePagePadding()
            }
        }
    }

    /**
     * Horizontal padding is 36 on large screens and 64 otherwise; top and bottom stay 48 and 56.
     * setPadding runs only when the value differs, because bindState and onSizeChanged call this
     * repeatedly.
     */
    private fun updatePagePadding() {
        val desired = if (TvScreenScaler.isLargeScreen(context)) 36 else 64
        if (pageScroll.paddingLeft != desired || pageScroll.paddingRight != desired) {
            pageScroll.setPadding(desired, 48, desired, 56)
        }
    }

    /**
     * Hierarchy: pageScroll > contentLayout > meta (icon and text column, action row),
     * screenshotsSection, recSection. The lightbox is added last and draws above the page.
     * clipChildren and clipToPadding are off at every level so focused cards can scale up
     * (1.04–1.05) and draw borders past their parents' bounds.
     */
    init {
        pageScroll.isVerticalScrollBarEnabled = false
        // Not focusable, so D-pad focus lands on the cards rather than on the scroll container.
        pageScroll.isFocusable = false
        pageScroll.clipChildren = false
        pageScroll.clipToPadding = false
        pageScroll.setPadding(64, 48, 64, 56)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.clipChildren = false
        contentLayout.clipToPadding = false

        iconView.cornerRadiusPx = 28f
        iconView.scaleType = ImageView.ScaleType.CENTER_CROP

        actionButton.cornerRadiusPx = 46f
        actionButton.animateScale = 1.05f
        actionButton.normalBgColor = 0x2EFFFFFF
        actionButton.normalBgEndColor = 0x2EFFFFFF
        actionButton.normalBorderColor = 0x24FFFFFF
        actionButton.normalBorderWidth = 1.5f
        actionButton.focusBgColor = Color.WHITE
        actionButton.focusBgEndColor = Color.WHITE
        actionButton.focusBorderColor = 0
        actionButton.focusBorderWidth = 0f
        actionButton.focusBorderInset = true
        actionButton.isFocusableInTouchMode = true
        // Blocking descendants keeps focus on the outline frame itself, never on its label.
        actionButton.descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        screenshotsSection.orientation = LinearLayout.VERTICAL
        screenshotsSection.clipChildren = false
        screenshotsSection.clipToPadding = false

        recSection.orientation = LinearLayout.VERTICAL
        recSection.clipChildren = false
        recSection.clipToPadding = false

        shotsRow.orientation = LinearLayout.HORIZONTAL
        shotsRow.clipChildren = false
        shotsRow.clipToPadding = false

        shotsScroll.isHorizontalScrollBarEnabled = false
        shotsScroll.isFocusable = false
        // The scroll view takes focus only when none of its children can.
        shotsScroll.descendantFocusability = FOCUS_AFTER_DESCENDANTS
        shotsScroll.clipChildren = false
        shotsScroll.clipToPadding = false

        recRow.orientation = LinearLayout.HORIZONTAL
        recRow.clipChildren = false
        recRow.clipToPadding = false

        recScroll.isHorizontalScrollBarEnabled = false
        recScroll.isFocusable = false
        recScroll.descendantFocusability = FOCUS_AFTER_DESCENDANTS
        recScroll.clipChildren = false
        recScroll.clipToPadding = false

        background = ViewShaker.createBorderDrawable(0f)
        clipChildren = false
        clipToPadding = false
        val meta = LinearLayout(context)
        meta.orientation = LinearLayout.VERTICAL
        meta.clipChildren = false
        meta.clipToPadding = false
        val content = LinearLayout(context)
        content.orientation = LinearLayout.HORIZONTAL
        content.clipChildren = false
        content.clipToPadding = false
        val frame = FrameLayout(context)
        // The icon frame gets a faint translucent fill and a 1px translucent border behind the
        // rounded icon.
        frame.background = ViewShaker.createSolidDrawable(0x0AFFFFFF, 30f, 0x14FFFFFF, 1)
        frame.addView(iconView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val iconParams = LinearLayout.LayoutParams(210, 210)
        iconParams.gravity = Gravity.TOP
        iconParams.topMargin = 4
        iconParams.rightMargin = 44
        content.addView(frame, iconParams)
        val text = LinearLayout(context)
        text.orientation = LinearLayout.VERTICAL
        text.clipChildren = false
        text.clipToPadding = false
        ViewShaker.styleTextView(titleView, 48f, 0xFFFFFFFF.toInt(), bold = true, shadow = false)
        titleView.setShadowLayer(0f, 0f, 0f, 0)
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        text.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        ViewShaker.styleTextView(metaView, 28f, 0xCCFFFFFF.toInt())
        metaView.isSingleLine = true
        metaView.ellipsize = TextUtils.TruncateAt.END
        val metaParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        metaParams.topMargin = 10
        text.addView(metaView, metaParams)
        ViewShaker.styleTextView(descriptionView, 30f, 0xCCFFFFFF.toInt(), maxLines = 2)
        descriptionView.setLineSpacing(8f, 1.2f)
        descriptionView.ellipsize = TextUtils.TruncateAt.END
        val descriptionParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        descriptionParams.topMargin = 12
        text.addView(descriptionView, descriptionParams)
        // A width of 0 with weight 1 makes the text column take all width left after the 210px
        // icon and its 44px right margin.
        content.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        meta.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val actionRow = LinearLayout(context)
        actionRow.orientation = LinearLayout.HORIZONTAL
        actionRow.gravity = Gravity.CENTER_VERTICAL
        actionRow.clipChildren = false
        actionRow.clipToPadding = false
        ViewShaker.styleTextView(actionLabel, 36f, 0xFFFFFFFF.toInt(), bold = true)
        actionLabel.isSingleLine = true
        actionLabel.ellipsize = TextUtils.TruncateAt.END
        actionButton.addView(actionLabel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        actionButton.setOnClickListener { onActionClick(actionButton) }
        // The label colour tracks the button's focus animation. In touch mode it stays dark.
        // Otherwise it is interpolated from white at fraction 0 to dark at fraction 1, so it stays
        // readable while the background fades from translucent to white.
        actionButton.onFocusAnimationUpdate = { fraction: Float ->
            if (TouchModeTracker.isTouchMode) {
                actionLabel.setTextColor(0xFF111827.toInt())
            } else {
                val color = FocusOutlineFrame.blendColors(0xFFFFFFFF.toInt(), 0xFF111827.toInt(), fraction)
                actionLabel.setTextColor(color)
            }
        }
        actionRow.addView(actionButton, LinearLayout.LayoutParams(340, 92))
        val actionParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        actionParams.topMargin = 30
        actionParams.bottomMargin = 14
        meta.addView(actionRow, actionParams)
        contentLayout.addView(meta, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        screenshotsSection.setPadding(0, 36, 0, 0)
        ViewShaker.styleTextView(screenshotsTitle, 38f, 0xFFFFFFFF.toInt(), bold = true)
        screenshotsTitle.text = "应用屏幕截图"
        screenshotsSection.addView(screenshotsTitle)
        shotsScroll.addView(shotsRow)
        // A height of 290 fits the 270px cards plus their 8px top and bottom margins (286).
        val shotsParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 290)
        shotsParams.topMargin = 18
        screenshotsSection.addView(shotsScroll, shotsParams)
        contentLayout.addView(screenshotsSection, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        recSection.setPadding(0, 36, 0, 0)
        ViewShaker.styleTextView(recTitle, 38f, 0xFFFFFFFF.toInt(), bold = true)
        recTitle.text = "相关推荐"
        recSection.addView(recTitle)
        recScroll.addView(recRow)
        // A height of 240 fits the 206px cards plus 14px top and bottom margins (234).
        val recParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240)
        recParams.topMargin = 18
        recSection.addView(recScroll, recParams)
        contentLayout.addView(recSection, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        pageScroll.addView(contentLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(pageScroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Replaces the 64px horizontal padding set above when the screen is large.
        updatePagePadding()
        setupLightbox()
    }

    /**
     * Does nothing until an app has been bound.
     */
    private fun onActionClick(button: View) {
        val app = currentApp ?: return
        onAction(app)
    }

    /**
     * Does nothing when the state has no selected app. A repeat bind for the same app updates the
     * label, description, screenshots and related cards in place, then returns. A new app gets a
     * full rebuild, a focus target and an optional scroll restore.
     */
    fun bindState(state: StoreState) {
        val app = state.selectedApp ?: return
        updatePagePadding()
        // The saved stack is dropped when the detail back stack is empty and the app on top is not
        // the one being bound, that is, on a fresh entry from another screen.
        if (state.detailStack.isEmpty() && focusStack.isNotEmpty() && focusStack.last().appId != app.id) {
            focusStack.clear()
        }
        // The stack is popped only once per app. Repeated binds of the same app before the posted
        // restore keep the existing entry. Example: with stack [A, B], binding B takes B's entry
        // and leaves [A].
        if (pendingFocusEntry?.appId != app.id) {
            pendingFocusEntry = if (focusStack.isNotEmpty() && focusStack.last().appId == app.id) {
                focusStack.removeAt(focusStack.lastIndex)
            } else null
        }
        val restoreEntry = pendingFocusEntry
        val savedFocus = restoreEntry?.focusKey
        // When restoring to a card rather than the button, the button's focused look is cleared
        // first so it does not flash as focused before the real target gets focus.
        if (savedFocus != null && savedFocus != "action") {
            actionButton.applyFocusState(false, false)
            actionLabel.setTextColor(0xFFFFFFFF.toInt())
        }
        // Same id means a state refresh, such as new download progress, description or related
        // apps. Keeping the views preserves scroll position and focus.
        val reuseViews = currentAppId == app.id
        if (!reuseViews) {
            resetContent()
        }
        if (reuseViews) {
            updateActionLabel(state, app)
            // The description falls back to the tagline, then to fixed placeholder text. Comparing
            // before assigning avoids a needless relayout.
            val desc = app.description.ifBlank { app.tagline.ifBlank { "暂无详细应用介绍" } }
            if (descriptionView.text.toString() != desc) {
                descriptionView.text = desc
            }
            var shotsDirty = false
            // On this path an empty incoming screenshot list leaves the existing strip in place.
            if (app.screenshots.isNotEmpty() && app.screenshots != shotUrls) {
                updateShots(app.screenshots)
                shotsDirty = true
            }
            // Keys and redirects depend on how many cards exist, so the focus group is rebuilt
            // only when either row changed.
            val recoDirty = updateRecommendations(app)
            if (recoDirty || shotsDirty) {
                for (shot in shotCards) {
                    shot.frame.isFocusable = true
                }
                for (card in recCards) {
                    card.frame.isFocusable = true
                }
                rebuildFocusGroup()
            }
            currentApp = app
            // Focus is taken only when the screen does not already hold it. pendingFocusKey is
            // reused if still registered; otherwise focus goes to the action button.
            if (!hasFocus()) {
                val restoreKey = pendingFocusKey
                val target = if (restoreKey != null && focusGroup?.containsFocusableKey(restoreKey) == true) restoreKey else "action"
                pendingFocusKey = target
                post { requestFocusKey(target) }
            }
            return
        }
        currentAppId = app.id
        // Saved offsets are applied now and again in the posted block, because the new content may
        // not be laid out yet. restoringScroll suppresses focus-triggered smooth scrolls in
        // between.
        if (restoreEntry != null) {
            restoringScroll = true
            pageScroll.scrollTo(0, restoreEntry.pageScrollY)
            recScroll.scrollTo(restoreEntry.recScrollX, 0)
        }
        currentApp = app
        titleView.text = app.name
        // The meta line joins tagline, downloads, "V" plus the version, the package name and the
        // score, separated by spaced bars. Blank tagline, version and package parts are left out.
        val meta = mutableListOf<String>()
        val tagline = pickTagline(app.category, app, state.tabs)
        if (tagline.isNotBlank()) meta.add(tagline)
        meta.add(app.formatDownloadCount())
        if (app.version.isNotBlank()) meta.add("V ${app.version}")
        if (app.packageName.isNotBlank()) meta.add(app.packageName)
        meta.add("评分 ${app.score}")
        metaView.text = meta.joinToString("   |   ")
        val description = app.description.ifBlank { app.tagline.ifBlank { "暂无详细应用介绍" } }
        descriptionView.text = description
        updateActionLabel(state, app)
        if (app.iconUrl.isNotBlank()) {
            // The icon is requested at its displayed 210x210 size.
            RemoteImageCache.load(context, app.iconUrl, 210, 210, ImagePriority.HIGH) { image: Bitmap? ->
                // Skip a result that arrives after another app was bound
                if (currentAppId == app.id) {
                    iconView.setImageBitmap(image)
                }
            }
        } else {
            iconView.setImageDrawable(null)
        }
        updateShots(app.screenshots)
        updateRecommendations(app)
        rebuildFocusGroup()
        // A lightbox still open from the previous app is hidden.
        if (lightbox.visibility == VISIBLE) {
            lightbox.visibility = GONE
        }
        for (shot in shotCards) {
            shot.frame.isFocusable = true
        }
        for (card in recCards) {
            card.frame.isFocusable = true
        }
        // The saved key is used only if it exists in the rebuilt group. For example, "rec_5" falls
        // back to "action" when only three related cards were built.
        val targetKey = if (savedFocus != null && focusGroup?.containsFocusableKey(savedFocus) == true) savedFocus else "action"
        pendingFocusKey = targetKey
        // Focus is requested now and once more after a post, since the freshly added views may not
        // have been laid out when this runs.
        val restoreNode = focusGroup?.findNodeByKey(targetKey) ?: focusGroup?.findNodeByKey("action")
        if (restoreNode != null && restoreNode.key != "action") {
            actionButton.applyFocusState(false, false)
            actionLabel.setTextColor(0xFFFFFFFF.toInt())
        }
        if (restoreNode != null) {
            restoreNode.view.isFocusable = true
            restoreNode.view.isFocusableInTouchMode = true
            restoreNode.view.requestFocus()
            (restoreNode.view as? FocusOutlineFrame)?.applyFocusState(true, false)
            focusGroup?.focusByReason("detail", restoreNode.key)
        }
        // The posted pass reapplies focus and scroll after layout. It then clears restoringScroll
        // and pendingFocusEntry so later binds consult the stack afresh.
        post {
            requestFocusKey(targetKey)
            if (restoreEntry != null) {
                pageScroll.scrollTo(0, restoreEntry.pageScrollY)
                recScroll.scrollTo(restoreEntry.recScrollX, 0)
            }
            restoringScroll = false
            pendingFocusEntry = null
        }
    }

    private fun updateActionLabel(state: StoreState, app: StoreApp) {
        // refreshFocusStyle follows so the label colour matches the current touch mode and focus
        // after the text changes.
        actionLabel.text = state.installLabel(app)
        refreshFocusStyle()
    }

    /**
     * Stamping the old cards with the new generation makes their pending callbacks, which captured
     * the old value, fail the match and drop their bitmaps. An empty list hides the whole section
     * and leaves no cards.
     */
    private fun updateShots(screenshots: List<String>) {
        shotsGeneration += 1
        val generation = shotsGeneration
        shotUrls = screenshots
        for (shot in shotCards) {
            shot.generation = generation
        }
        shotCards.clear()
        shotsRow.removeAllViews()
        if (screenshots.isEmpty()) {
            screenshotsSection.visibility = GONE
            shotsScroll.visibility = GONE
            return
        }
        screenshotsSection.visibility = VISIBLE
        shotsScroll.visibility = VISIBLE
        // A new set of shots always starts scrolled to the first card.
        if (shotsScroll.scrollX != 0) {
            shotsScroll.scrollTo(0, 0)
        }
        // Each card is 480x270 with a 22px gap. Clicking it opens the lightbox at that card's
        // position.
        for ((index, shot) in screenshots.withIndex()) {
            val card = createShotCard()
            card.generation = generation
            val params = LinearLayout.LayoutParams(480, 270)
            params.rightMargin = 22
            params.topMargin = 8
            params.bottomMargin = 8
            shotsRow.addView(card.frame, params)
            shotCards.add(card)
            card.frame.setOnClickListener { openLightbox(index) }
            val imageUrl = ImageUrlResolver.absolutize(shot)
            // A bitmap already in cache is shown at once, so the placeholder never flashes for it.
            val cached = RemoteImageCache.peekCached(imageUrl, 480, 270)
            if (cached != null) {
                card.image.setImageBitmap(cached)
            } else {
                RemoteImageCache.load(context, imageUrl, 480, 270, ImagePriority.HIGH) { image: Bitmap? ->
                    // Skip results that arrive after the screenshot row was rebuilt
                    if (card.generation == generation) {
                        card.image.setImageBitmap(image)
                    }
                }
            }
        }
    }

    /**
     * Works like an empty updateShots. It also bumps loadToken, so a pending lightbox load is
     * discarded, and clears the lightbox image and URL.
     */
    private fun clearShots() {
        shotsGeneration += 1
        for (shot in shotCards) {
            shot.generation = shotsGeneration
        }
        shotCards.clear()
        shotsRow.removeAllViews()
        screenshotsSection.visibility = GONE
        shotsScroll.visibility = GONE
        if (shotsScroll.scrollX != 0) {
            shotsScroll.scrollTo(0, 0)
        }
        loadToken += 1
        lightboxImageUrl = null
        lightboxImage.setImageDrawable(null)
    }

    /**
     * Only screenshot state is reset here. Header text and related cards are overwritten by the
     * rest of bindState.
     */
    private fun resetContent() {
        clearShots()
    }

    /**
     * Returns the key of the registered node whose view is focused or contains focus. Returns null
     * when there is no group or no such node.
     */
    private fun findFocusedKey(): String? {
        val group = focusGroup ?: return null
        val nodesList = group.getFocusableNodes() ?: return null
        for (node in nodesList) {
            if (node.view.isFocused || node.view.hasFocus()) {
                return node.key
            }
        }
        return null
    }

    /**
     * Each card shows a translucent placeholder colour until its bitmap arrives. Its generation is
     * set by the caller to the current generation.
     */
    private fun createShotCard(): ShotCard {
        val frame = FocusOutlineFrame(context)
        frame.cornerRadiusPx = 18f
        frame.animateScale = 1.04f
        frame.normalBgColor = 0x24FFFFFF
        frame.focusBgColor = 0x24FFFFFF
        frame.focusBorderColor = Color.WHITE
        frame.focusBorderWidth = 4.5f
        frame.clipContentToRadius = true
        frame.isFocusable = true
        frame.isFocusableInTouchMode = true
        frame.isClickable = true
        frame.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        val image = RoundedImageView(context)
        image.cornerRadiusPx = 18f
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setImageDrawable(ColorDrawable(0x24FFFFFF))
        frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return ShotCard(frame, image)
    }

    /**
     * Tapping the dimmed backdrop closes the lightbox. Swipes and taps on the image are read by a
     * gesture detector, and the two arrow buttons step between shots.
     */
    private fun setupLightbox() {
        lightbox.visibility = GONE
        lightbox.setBackgroundColor(0xF2000000.toInt())
        lightbox.isFocusable = true
        lightbox.isClickable = true
        lightbox.clipChildren = false
        lightbox.clipToPadding = false
        lightbox.setOnClickListener { closeLightbox() }
        lightboxImage.cornerRadiusPx = 16f
        lightboxImage.scaleType = ImageView.ScaleType.FIT_CENTER
        lightboxImage.isClickable = true
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector receive the rest of the gesture, including
            // flings and tap-up.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A fling counts only when it is mostly horizontal and at least 400 px/s. Example:
                // vx -900 with vy 200 moves to the next shot; vx 300 is ignored.
                if (Math.abs(velocityX) < Math.abs(velocityY) || Math.abs(velocityX) < 400f) {
                    return false
                }
                when {
                    // A negative horizontal velocity is a swipe to the left, which advances to the
                    // next shot.
                    velocityX < 0f -> showNextShot()
                    else -> showPrevShot()
                }
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                closeLightbox()
                return true
            }
        })
        // Disallowing intercept keeps ancestors from taking the gesture. At the end of each touch,
        // performClick runs the view's click handling and its accessibility event.
        lightboxImage.setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            val handled = gestureDetector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                v.performClick()
            }
            return@OnTouchListener handled
        })
        // 1440x810 is a 16:9 box; the same size is used for cache lookups and preloads.
        lightbox.addView(lightboxImage, FrameLayout.LayoutParams(1440, 810, Gravity.CENTER))
        lightboxPrev.setOnClickListener { showPrevShot() }
        // The arrow buttons consume every touch event and click only on ACTION_UP.
        lightboxPrev.setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            return@OnTouchListener true
        })
        val prevParams = FrameLayout.LayoutParams(96, 96, Gravity.START or Gravity.CENTER_VERTICAL)
        prevParams.leftMargin = 40
        lightbox.addView(lightboxPrev, prevParams)
        lightboxNext.setOnClickListener { showNextShot() }
        lightboxNext.setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            return@OnTouchListener true
        })
        val nextParams = FrameLayout.LayoutParams(96, 96, Gravity.END or Gravity.CENTER_VERTICAL)
        nextParams.rightMargin = 40
        lightbox.addView(lightboxNext, nextParams)
        addView(lightbox, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * The index is clamped; for example, index 9 with four shots opens shot 3. Focus moves to the
     * lightbox so the cards lose it while it is open.
     */
    private fun openLightbox(index: Int) {
        if (shotUrls.isEmpty()) {
            return
        }
        lightboxIndex = index.coerceIn(0, shotUrls.lastIndex)
        showLightboxImage()
        lightbox.visibility = VISIBLE
        lightbox.requestFocus()
    }

    /**
     * In D-pad mode, focus returns to the card of the shot last viewed. Stepping to shot 3 in the
     * lightbox therefore leaves focus on "shot_3".
     */
    fun closeLightbox() {
        if (lightbox.visibility != VISIBLE) {
            return
        }
        lightbox.visibility = GONE
        if (!TouchModeTracker.isTouchMode) {
            focusGroup?.focusByReason("lightbox_close", "shot_$lightboxIndex")
        }
    }

    /**
     * At either end it shakes the image instead of wrapping around.
     */
    private fun showNextShot() {
        if (lightboxIndex >= shotUrls.lastIndex) {
            ViewShaker.shake(lightboxImage)
            return
        }
        lightboxIndex += 1
        showLightboxImage()
    }

    private fun showPrevShot() {
        if (lightboxIndex <= 0) {
            ViewShaker.shake(lightboxImage)
            return
        }
        lightboxIndex -= 1
        showLightboxImage()
    }

    /**
     * The arrows are set INVISIBLE rather than GONE at the ends, so the layout does not shift. The
     * captured token and index make a late callback apply only if no newer load started and the
     * user has not moved on.
     */
    private fun showLightboxImage() {
        val index = lightboxIndex
        val shotUrl = shotUrls.getOrNull(index) ?: return
        lightboxPrev.visibility = if (index > 0) VISIBLE else INVISIBLE
        lightboxNext.visibility = if (index < shotUrls.lastIndex) VISIBLE else INVISIBLE
        val imageUrl = ImageUrlResolver.absolutize(shotUrl)
        val token = ++loadToken
        // The image is blanked only when the URL changes, so showing the same shot again does not
        // flicker.
        if (lightboxImageUrl != imageUrl) {
            lightboxImage.setImageDrawable(ColorDrawable(0x00000000))
            lightboxImageUrl = imageUrl
        }
        val cached = RemoteImageCache.peekCached(imageUrl, 1440, 810)
        if (cached != null) {
            lightboxImage.setImageBitmap(cached)
        } else {
            RemoteImageCache.load(context, imageUrl, 1440, 810, ImagePriority.HIGH) { image: Bitmap? ->
                if (token == loadToken && index == lightboxIndex) {
                    lightboxImage.setImageBitmap(image)
                }
            }
        }
        // The neighbouring shots are preloaded at the lightbox size so stepping to them can hit
        // the cache.
        val nextUrl = shotUrls.getOrNull(index + 1)
        if (nextUrl != null) {
            RemoteImageCache.preload(context, ImageUrlResolver.absolutize(nextUrl), 1440, 810)
        }
        val previousUrl = shotUrls.getOrNull(index - 1)
        if (previousUrl != null) {
            RemoteImageCache.preload(context, ImageUrlResolver.absolutize(previousUrl), 1440, 810)
        }
    }

    /**
     * Returns whether the cards changed. When related apps are not ready, the row is cleared; this
     * reports true only if something had been shown. When ready, the first six ids are compared in
     * order, so equal ids return false even if other fields differ.
     */
    private fun updateRecommendations(app: StoreApp): Boolean {
        if (!app.relatedReady) {
            if (recApps.isNotEmpty()) {
                updateRecCards(emptyList())
                return true
            }
            updateRecCards(emptyList())
            return false
        }
        val related = app.relatedApps.take(6)
        if (related.map { relatedApp: StoreApp -> relatedApp.id } == recApps.map { recApp: StoreApp -> recApp.id }) {
            return false
        }
        updateRecCards(related)
        return true
    }

    /**
     * Card views are reused by position, extras are trimmed and missing ones are created. Every
     * card is made unfocusable first; the callers' focus rebuild turns focus back on.
     */
    private fun updateRecCards(related: List<StoreApp>) {
        for (card in recCards) {
            card.frame.isFocusable = false
        }
        recApps = related
        if (related.isEmpty()) {
            recSection.visibility = GONE
            while (recCards.isNotEmpty()) {
                val card = recCards.removeAt(recCards.lastIndex)
                recRow.removeView(card.frame)
            }
            return
        }
        recSection.visibility = VISIBLE
        // Example: with five existing cards and three related apps, the last two are removed and
        // cards 0–2 are rebound.
        while (recCards.size > related.size) {
            val card = recCards.removeAt(recCards.lastIndex)
            recRow.removeView(card.frame)
        }
        for ((index, app) in related.withIndex()) {
            val views = if (index < recCards.size) {
                recCards[index]
            } else {
                val frame = FocusOutlineFrame(context)
                frame.cornerRadiusPx = 28f
                frame.animateScale = 1.05f
                frame.normalBgColor = 0x24FFFFFF
                frame.focusBgColor = 0x33FFFFFF
                frame.normalBorderColor = 0
                frame.normalBorderWidth = 0f
                frame.focusBorderColor = Color.WHITE
                frame.focusBorderWidth = 4.5f
                frame.focusBorderInset = true
                frame.clipContentToRadius = true
                frame.isFocusable = false
                frame.isFocusableInTouchMode = true
                frame.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
                val row = LinearLayout(context)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(22, 16, 22, 16)
                val icon = RoundedImageView(context)
                icon.cornerRadiusPx = 26f
                icon.scaleType = ImageView.ScaleType.CENTER_CROP
                val iconFrame = FrameLayout(context)
                iconFrame.background = ViewShaker.createSolidDrawable(0x0AFFFFFF, 28f, 0x14FFFFFF, 1)
                iconFrame.addView(icon, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                row.addView(iconFrame, LinearLayout.LayoutParams(136, 136))
                val texts = LinearLayout(context)
                texts.orientation = LinearLayout.VERTICAL
                texts.gravity = Gravity.CENTER_VERTICAL
                texts.setPadding(20, 0, 0, 0)
                val name = TextView(context)
                ViewShaker.styleTextView(name, 38f, 0xFFFFFFFF.toInt(), bold = true, shadow = false)
                name.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                name.isSingleLine = true
                name.ellipsize = TextUtils.TruncateAt.END
                val downloads = TextView(context)
                ViewShaker.styleTextView(downloads, 28f, 0xCCFFFFFF.toInt())
                downloads.isSingleLine = true
                downloads.ellipsize = TextUtils.TruncateAt.END
                val slogan = MarqueeTextView(context)
                slogan.defaultGravity = Gravity.CENTER_VERTICAL or Gravity.START
                ViewShaker.styleTextView(slogan, 28f, 0xB3FFFFFF.toInt())
                slogan.isSingleLine = true
                slogan.ellipsize = TextUtils.TruncateAt.END
                MarqueeTextHelper.attachMarquee(slogan, frame)
                // The text is looked up in recApps by position at focus time, so a reused card
                // shows its current app's tagline, falling back to the description.
                frame.onFocusVisual = { focused: Boolean ->
                    val recApp = recApps.getOrNull(index)
                    val text = (recApp?.tagline ?: "").ifBlank { recApp?.description ?: "" }
                    MarqueeTextHelper.setMarqueeText(slogan, focused, text)
                }
                texts.addView(name, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                val downloadParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                downloadParams.topMargin = 10
                texts.addView(downloads, downloadParams)
                val sloganParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                sloganParams.topMargin = 8
                texts.addView(slogan, sloganParams)
                row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                frame.addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val params = LinearLayout.LayoutParams(490, 206)
                params.rightMargin = 28
                params.topMargin = 14
                params.bottomMargin = 14
                recRow.addView(frame, params)
                val views = RecCardViews(frame, icon, name, downloads, slogan)
                recCards.add(views)
                views
            }
            // The listener is replaced on every bind so its closure holds the app now in this
            // slot.
            views.frame.setOnClickListener { onRecClick(index, app) }
            views.name.text = app.name
            views.downloads.text = app.formatDownloadCount()
            val tagline = app.tagline.ifBlank { app.description }
            views.slogan.text = tagline
            // The marquee state is set to match whether this card currently has focus.
            MarqueeTextHelper.setMarqueeText(views.slogan, views.frame.isFocused, tagline)
            if (app.iconUrl.isNotBlank()) {
                // The icon is requested at its 136x136 display size.
                RemoteImageCache.load(context, app.iconUrl, 136, 136) { image: Bitmap? ->
                    // Skip a result that arrives after this slot was rebound to another app
                    if (recApps.getOrNull(index)?.id == app.id) {
                        views.icon.setImageBitmap(image)
                    }
                }
            } else {
                views.icon.setImageDrawable(null)
            }
        }
    }

    private fun onRecClick(index: Int, app: StoreApp) {
        openRecApp(index, app)
    }

    /**
     * Repeat opens of the same app within 500 ms are ignored. The saved key is the focused node's
     * key, or "rec_index" when none is found. The current offsets are saved along with it.
     */
    private fun openRecApp(index: Int, app: StoreApp) {
        val now = SystemClock.uptimeMillis()
        if (now - lastOpenTime < 500 && lastOpenedAppId == app.id) {
            return
        }
        lastOpenTime = now
        lastOpenedAppId = app.id
        val currentId = currentApp?.id ?: currentAppId
        val focusedKey = findFocusedKey() ?: "rec_$index"
        if (currentId != null && currentId.isNotBlank()) {
            // Any older entry for this app is removed first, so the stack holds at most one entry
            // per app.
            focusStack.removeAll { entry: DetailFocusStackEntry -> entry.appId == currentId }
            focusStack.add(DetailFocusStackEntry(currentId, focusedKey, pageScroll.scrollY, recScroll.scrollX))
        }
        pendingFocusEntry = null
        // The page is scrolled to the top before the callback, so the next app's detail starts
        // there.
        pageScroll.scrollTo(0, 0)
        onRecommendationClick?.invoke(app)
    }

    /**
     * Resets the previous navigator and builds a new one. Up, down, left and right are wired
     * explicitly as a grid: action above the shots, shots above the related cards. Example: with
     * five shots and three cards, down from "shot_4" goes to "rec_2" and up from "rec_1" goes to
     * "shot_1".
     */
    private fun rebuildFocusGroup() {
        focusGroup?.reset()
        for (shot in shotCards) {
            shot.frame.isFocusable = true
        }
        for (card in recCards) {
            card.frame.isFocusable = true
        }
        val group = FocusNavigator(this, preferences, "detail", false)
        focusGroup = group
        // The button's focus callback scrolls the page back to the top unless a restore is in
        // progress.
        group.registerNode("action", "ACTION", actionButton) {
            if (restoringScroll) {
                return@registerNode
            }
            pageScroll.smoothScrollTo(0, 0)
        }
        // These edges are registered with empty handlers, so pressing past them runs no action.
        group.setHitBoundaryAction("action", View.FOCUS_UP) {}
        group.setHitBoundaryAction("action", View.FOCUS_LEFT) {}
        group.setHitBoundaryAction("action", View.FOCUS_RIGHT) {}
        if (screenshotsSection.visibility == VISIBLE && shotCards.isNotEmpty()) {
            group.setRedirect("action", View.FOCUS_DOWN) {
                // Down from the button goes to the screenshot key saved in preferences under
                // "detail"/"SHOTS" if it is still registered, otherwise to "shot_0".
                val shotKey = preferences.getZoneFocus("detail", "SHOTS")
                if (shotKey != null && group.containsFocusableKey(shotKey)) shotKey else "shot_0"
            }
        } else if (recCards.isNotEmpty()) {
            group.setRedirect("action", View.FOCUS_DOWN) { "rec_0" }
        } else {
            group.setHitBoundaryAction("action", View.FOCUS_DOWN) {}
        }
        for ((index, shot) in shotCards.withIndex()) {
            group.registerNode("shot_$index", "SHOTS", shot.frame) {
                if (!restoringScroll) {
                    // Aligns the page to the section's top and scrolls the strip so the card's
                    // left edge is at the start.
                    pageScroll.smoothScrollTo(0, screenshotsSection.top)
                    shotsScroll.smoothScrollTo(shot.frame.left, 0)
                }
            }
            group.setRedirect("shot_$index", View.FOCUS_UP) { "action" }
            if (index > 0) {
                group.setRedirect("shot_$index", View.FOCUS_LEFT) { "shot_${index - 1}" }
            } else {
                group.setHitBoundaryAction("shot_0", View.FOCUS_LEFT) {}
            }
            if (index < shotCards.lastIndex) {
                group.setRedirect("shot_$index", View.FOCUS_RIGHT) { "shot_${index + 1}" }
            } else {
                group.setHitBoundaryAction("shot_${shotCards.lastIndex}", View.FOCUS_RIGHT) {}
            }
            if (recCards.isNotEmpty()) {
                // coerceAtMost keeps the column mapping when the rows differ in length.
                group.setRedirect("shot_$index", View.FOCUS_DOWN) { "rec_${index.coerceAtMost(recCards.lastIndex)}" }
            } else {
                group.setHitBoundaryAction("shot_$index", View.FOCUS_DOWN) {}
            }
        }
        for ((index, card) in recCards.withIndex()) {
            group.registerNode("rec_$index", "RECS", card.frame) {
                if (!restoringScroll) {
                    pageScroll.smoothScrollTo(0, recSection.top)
                    recScroll.smoothScrollTo(card.frame.left, 0)
                }
            }
            if (screenshotsSection.visibility == VISIBLE && shotCards.isNotEmpty()) {
                group.setRedirect("rec_$index", View.FOCUS_UP) { "shot_${index.coerceAtMost(shotCards.lastIndex)}" }
            } else {
                group.setRedirect("rec_$index", View.FOCUS_UP) { "action" }
            }
            if (index > 0) {
                group.setRedirect("rec_$index", View.FOCUS_LEFT) { "rec_${index - 1}" }
            } else {
                group.setHitBoundaryAction("rec_0", View.FOCUS_LEFT) {}
            }
            if (index < recCards.lastIndex) {
                group.setRedirect("rec_$index", View.FOCUS_RIGHT) { "rec_${index + 1}" }
            } else {
                group.setHitBoundaryAction("rec_${recCards.lastIndex}", View.FOCUS_RIGHT) {}
            }
            group.setHitBoundaryAction("rec_$index", View.FOCUS_DOWN) {}
        }
    }

    /**
     * The label is dark in touch mode or when the button has focus, and white otherwise.
     */
    private fun refreshActionLabelColor() {
        val touchMode = TouchModeTracker.isTouchMode
        if (touchMode) {
            actionLabel.setTextColor(0xFF111827.toInt())
        } else {
            val focused = actionButton.hasFocus() || actionButton.isFocused
            actionLabel.setTextColor(if (focused) 0xFF111827.toInt() else 0xFFFFFFFF.toInt())
        }
    }

    /**
     * In touch mode there is no focus highlight, so the button is drawn solid white at rest with a
     * dark label. In D-pad mode it is translucent with a thin border until focused.
     */
    private fun refreshFocusStyle() {
        if (TouchModeTracker.isTouchMode) {
            actionButton.normalBgColor = Color.WHITE
            actionButton.normalBgEndColor = Color.WHITE
            actionButton.normalBorderColor = 0
            actionButton.normalBorderWidth = 0f
            actionLabel.setTextColor(0xFF111827.toInt())
        } else {
            actionButton.normalBgColor = 0x2EFFFFFF
            actionButton.normalBgEndColor = 0x2EFFFFFF
            actionButton.normalBorderColor = 0x24FFFFFF
            actionButton.normalBorderWidth = 1.5f
            refreshActionLabelColor()
        }
        actionButton.invalidate()
    }

    /**
     * The key is taken from the argument, then pendingFocusKey, then the pending stack entry, and
     * pendingFocusKey is always cleared. With no key and focus already on a registered node, focus
     * is kept. Otherwise the resolved node, or the action button, gets focus. The result of
     * requestFocus is returned.
     */
    fun requestFocusKey(focusKey: String?): Boolean {
        if (lightbox.visibility == VISIBLE) {
            return lightbox.requestFocus()
        }
        var targetKey = focusKey
        if (targetKey == null) {
            targetKey = pendingFocusKey ?: pendingFocusEntry?.focusKey
        }
        pendingFocusKey = null
        val currentFocus = findFocus()
        if (targetKey == null && currentFocus != null && currentFocus !== this && focusGroup != null) {
            for (node in focusGroup!!.getFocusableNodes().orEmpty()) {
                if (node.view !== currentFocus) continue
                (currentFocus as? FocusOutlineFrame)?.applyFocusState(true, false)
                refreshActionLabelColor()
                return true
            }
        }
        val node = targetKey?.let { focusGroup?.findNodeByKey(it) } ?: focusGroup?.findNodeByKey("action")
        val target = node?.view ?: actionButton
        if (currentFocus != null && currentFocus === target && target.isFocused) {
            (target as? FocusOutlineFrame)?.applyFocusState(true, false)
            refreshActionLabelColor()
            return true
        }
        target.isFocusable = true
        target.isFocusableInTouchMode = true
        val ok = target.requestFocus()
        (target as? FocusOutlineFrame)?.applyFocusState(true, false)
        focusGroup?.focusByReason("detail_init", node?.key ?: "action")
        refreshActionLabelColor()
        return ok
    }

    /**
     * While the lightbox is open, every key is consumed. Back elsewhere abandons any pending
     * restore and calls onBack. Enter on a shot opens the lightbox; on a related card it opens
     * that app. The matching key-up is swallowed so the navigator never sees it. All other keys go
     * to the navigator.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (lightbox.visibility == VISIBLE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> showNextShot()
                    KeyEvent.KEYCODE_DPAD_LEFT -> showPrevShot()
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN -> ViewShaker.shakeVertical(lightboxImage)
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER -> closeLightbox()
                    else -> {}
                }
            }
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            pendingFocusEntry = null
            onBack()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                val currentFocus = findFocus()
                var shotIndex = -1
                for ((index, shot) in shotCards.withIndex()) {
                    if (shot.frame === currentFocus || shot.frame.hasFocus()) {
                        shotIndex = index
                        break
                    }
                }
                if (shotIndex >= 0) {
                    openLightbox(shotIndex)
                    return true
                }
                var recIndex = -1
                for ((index, card) in recCards.withIndex()) {
                    if (card.frame === currentFocus || card.frame.hasFocus()) {
                        recIndex = index
                        break
                    }
                }
                // The bound check keeps a card position from reaching past recApps.
                if (recIndex >= 0 && recIndex < recApps.size) {
                    openRecApp(recIndex, recApps[recIndex])
                    return true
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                val currentFocus = findFocus()
                val inShots = shotCards.any { it.frame === currentFocus || it.frame.hasFocus() }
                val inRecs = recCards.any { it.frame === currentFocus || it.frame.hasFocus() }
                if (inShots || inRecs) {
                    return true
                }
            }
        }
        val group = focusGroup
        return group != null && group.onKeyEvent(event, findFocus())
    }

    fun isLightboxVisible(): Boolean {
        return lightbox.visibility == VISIBLE
    }

    /**
     * Focuses the currently focused registered node if there is one, otherwise the action button,
     * and reports it to the navigator with reason "resume".
     */
    fun restoreFocus() {
        val currentKey = findFocusedKey()
        val targetKey = currentKey?.takeIf { focusGroup?.containsFocusableKey(it) == true } ?: "action"
        val node = focusGroup?.findNodeByKey(targetKey) ?: focusGroup?.findNodeByKey("action")
        if (node != null) {
            node.view.isFocusable = true
            node.view.isFocusableInTouchMode = true
            node.view.requestFocus()
            (node.view as? FocusOutlineFrame)?.applyFocusState(true, false)
            focusGroup?.focusByReason("resume", node.key)
        }
        refreshActionLabelColor()
    }

    /**
     * The touch-mode listener is registered only while the view is attached, and removed on
     * detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        TouchModeTracker.addListener(touchModeListener)
        refreshFocusStyle()
    }

    override fun onDetachedFromWindow() {
        TouchModeTracker.removeListener(touchModeListener)
        super.onDetachedFromWindow()
    }

    /**
     * When focus enters from outside, the choice is, in order: the open lightbox, a child that
     * already has focus, the pending key's node, then the action button.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (lightbox.visibility == VISIBLE) {
            return lightbox.requestFocus(direction, previouslyFocusedRect)
        }
        val currentFocus = findFocus()
        if (currentFocus != null && currentFocus !== this && currentFocus !== lightbox) {
            return currentFocus.requestFocus(direction, previouslyFocusedRect)
        }
        val targetKey = pendingFocusKey ?: pendingFocusEntry?.focusKey
        val targetNode = if (targetKey != null) focusGroup?.findNodeByKey(targetKey) else null
        if (targetNode != null) {
            return targetNode.view.requestFocus(direction, previouslyFocusedRect)
        }
        return actionButton.requestFocus(direction, previouslyFocusedRect)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePagePadding()
    }

    /**
     * Holds one related card's views so rebinding can reach them without lookups.
     */
    private class RecCardViews(
        val frame: FocusOutlineFrame,
        val icon: RoundedImageView,
        val name: TextView,
        val downloads: TextView,
        val slogan: MarqueeTextView
    )

    /**
     * generation is the screenshot generation the card belongs to, not its position in the strip.
     */
    private class ShotCard(
        val frame: FocusOutlineFrame,
        val image: RoundedImageView
    ) {
        var generation: Int = 0
    }

    /**
     * Draws a translucent dark circle inset by 4px with a white chevron. It is not focusable, so
     * the D-pad never lands on it.
     */
    private class ArrowButton(
        context: Context,
        private val pointsRight: Boolean
    ) : View(context) {
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val arrowPath = Path()

        init {
            fillPaint.color = 0x8A000000.toInt()
            fillPaint.style = Paint.Style.FILL
            strokePaint.color = 0xFFFFFFFF.toInt()
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = 6f
            strokePaint.strokeCap = Paint.Cap.ROUND
            strokePaint.strokeJoin = Paint.Join.ROUND
            isClickable = true
            isFocusable = false
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            // For a 96x96 button the centre is (48,48) and the circle radius is 44. The right
            // chevron runs (40,22) → (56,48) → (40,74).
            val radius = Math.min(width, height) / 2f
            canvas.drawCircle(cx, cy, radius - 4f, fillPaint)
            arrowPath.reset()
            val arm = 16f
            val half = 26f
            if (pointsRight) {
                arrowPath.moveTo(cx - arm / 2, cy - half)
                arrowPath.lineTo(cx + arm / 2, cy)
                arrowPath.lineTo(cx - arm / 2, cy + half)
            } else {
                arrowPath.moveTo(cx + arm / 2, cy - half)
                arrowPath.lineTo(cx - arm / 2, cy)
                arrowPath.lineTo(cx + arm / 2, cy + half)
            }
            canvas.drawPath(arrowPath, strokePaint)
        }
    }

    /**
     * Order of choice: the first tag that contains CJK ideographs and does not start with the
     * excluded prefixes; the matching tab's sortOrder if it has CJK and none of those words; the
     * category itself if it is a CJK name other than the generic ones; a keyword match on the
     * app's text; the tab's sortOrder unfiltered; then a fixed default. 0x4E00..0x9FFF is the CJK
     * Unified Ideographs block.
     */
    private fun pickTagline(category: String?, app: StoreApp, tabs: List<StoreTab>): String {
        // 优先使用应用标签中第一个含中文、且不以“推荐/热门/精选”开头的标签
        val semanticTag = app.tags.firstOrNull { tag ->
            tag.isNotBlank() && tag.any { it.code in 0x4E00..0x9FFF } && !tag.startsWith("推荐", true) && !tag.startsWith("热门", true) && !tag.startsWith("精选", true)
        }
        if (semanticTag != null) return semanticTag
        val cat = (category ?: "").trim()
        // The tab is matched by name or code, ignoring case.
        val categoryTab = tabs.find { it.name.equals(cat, true) || it.code.equals(cat, true) }
        if (categoryTab != null && categoryTab.name.isNotBlank()) {
            val tabName = categoryTab.name
            if (tabName.any { it.code in 0x4E00..0x9FFF } && !tabName.contains("精选") && !tabName.contains("热门") && !tabName.contains("推荐")) {
                return categoryTab.name
            }
        }
        // 分类本身是有意义的中文名称时直接使用
        if (cat.isNotBlank() && cat != "热门" && cat != "推荐" && cat != "精选" && cat != "HOT" && cat.any { it.code in 0x4E00..0x9FFF }) {
            return cat
        }
        // 按应用名称、简介等文本中的关键词归类
        val simText = (app.name + " " + app.tagline + " " + app.description + " " + app.keywords).lowercase()
        if (simText.contains("k歌") || simText.contains("唱吧") || simText.contains("全民k歌") || simText.contains("音乐") || simText.contains("听歌") || simText.contains("电台")) {
            return "音乐K歌"
        }
        if (simText.contains("影视") || simText.contains("视频") || simText.contains("电影") || simText.contains("剧") || simText.contains("tv") || simText.contains("影音") || simText.contains("播放")) {
            return "影视视听"
        }
        if (simText.contains("游戏") || simText.contains("植物大战") || simText.contains("斗地主") || simText.contains("棋牌") || simText.contains("消消乐") || simText.contains("捕鱼")) {
            return "休闲游戏"
        }
        if (simText.contains("少儿") || simText.contains("儿童") || simText.contains("早教") || simText.contains("学习") || simText.contains("教育") || simText.contains("课堂") || simText.contains("贝乐虎")) {
            return "教育亲子"
        }
        if (simText.contains("清理") || simText.contains("优化") || simText.contains("文件") || simText.contains("管理") || simText.contains("工具") || simText.contains("桌面") || simText.contains("输入法") || simText.contains("助手")) {
            return "系统工具"
        }
        if (simText.contains("健身") || simText.contains("运动") || simText.contains("瑜伽") || simText.contains("健康")) {
            return "生活健康"
        }
        // 回退到分类页的标题
        if (categoryTab != null && categoryTab.name.isNotBlank()) {
            return categoryTab.name
        }
        // 兜底统一标签
        return "应用推荐"
    }
}
