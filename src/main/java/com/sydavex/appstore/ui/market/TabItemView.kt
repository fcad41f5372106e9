/*
 * Shows one store tab as a centered, scrollable text label, bound to a StoreTab through bind. A
 * single function, computeTextColor, ranks non-touch focus above the selected flag. The
 * selectedTab setter, the focus callback, attach and bind all reapply it. updateMarquee scrolls
 * the name only while the view holds focus outside touch mode, and the check runs again once the
 * view has a width.
 */
package com.sydavex.appstore.ui.market

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.store2.StoreTab
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.focus.TouchModeTracker

/**
 * TAB 项。
 * focus 反馈：纯白背景、无缩放、无边框。
 */
class TabItemView @JvmOverloads constructor(
    context: Context,
) : FocusOutlineFrame(context) {

    private val label = MarqueeTextView(context)
    /**
     * Only bind assigns this. Until then it is null and the marquee works with empty text.
     */
    var tab: StoreTab? = null
        private set
    var tabIndex: Int = 0
    /**
     * An equal value returns early. A change refreshes the background, the text color and the
     * marquee.
     */
    var selectedTab: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateColors()
            updateMarquee()
        }

    init {
        cornerRadiusPx = 14f
        animateScale = 1f
        focusInDuration = 0L
        focusOutDuration = 0L
        normalBgColor = Color.TRANSPARENT
        focusBgColor = 0xFFFFFFFF.toInt()   // 纯白背景，焦点反馈用颜色变化
        focusBorderColor = Color.TRANSPARENT
        focusBorderWidth = 0f
        normalBorderWidth = 0f
        // The tab is focusable in both input modes and clickable, and its label can never take
        // focus.
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        val largeScreen = TvScreenScaler.isLargeScreen(context)
        val tabFontSize = if (largeScreen) 40f else 34f
        // The font is 40sp on large screens and 34sp otherwise.
        ViewShaker.styleTextView(label, tabFontSize, 0xCCFFFFFF.toInt())
        label.gravity = Gravity.CENTER
        label.defaultGravity = Gravity.CENTER
        label.setPadding(8, 0, 8, 0)
        // Using computeTextColor here keeps the focus color in line with bind and the selection
        // setter.
        onFocusVisual = {
            label.setTextColor(computeTextColor())
            updateMarquee()
        }
        addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * tab is assigned before selectedTab so that updateMarquee inside the setter sees the new
     * name. Because the setter returns early when the flag is unchanged, color and marquee are
     * applied again explicitly afterwards.
     */
    fun bind(tab: StoreTab, index: Int, selected: Boolean) {
        this.tab = tab
        this.tabIndex = index
        label.text = tab.name
        selectedTab = selected
        label.setTextColor(computeTextColor())
        updateMarquee()
    }

    private fun updateColors() {
        normalBgColor = if (selectedTab) 0x24FFFFFF else Color.TRANSPARENT
        label.setTextColor(computeTextColor())
        invalidate()
    }

    /**
     * For example, D-pad focus on a selected tab gives near-black, touch mode with focus and
     * selection gives white, and an unfocused, unselected tab gives dimmed white.
     */
    private fun computeTextColor(): Int =
        when {
            isFocused && !TouchModeTracker.isTouchMode() -> 0xFF111111.toInt()
            selectedTab -> 0xFFFFFFFF.toInt()
            else -> 0xCCFFFFFF.toInt()
        }

    /** 动态切换 marquee：自身或子视图有焦点且非触摸模式时才滚动。 */
    private fun updateMarquee() {
        // The marquee text comes from the bound tab's name, not from the label's current text.
        val shouldScroll = (isFocused || hasFocus()) && !TouchModeTracker.isTouchMode()
        val text = tab?.name.orEmpty()
        if (shouldScroll) {
            label.startMarquee(text)
        } else {
            label.stopMarquee(text)
        }
    }

    /**
     * Recomputes the color and marquee on attach so they match the current focus and touch-mode
     * state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        label.setTextColor(computeTextColor())
        updateMarquee()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 宽度确定后重新判断滚动
        if (w > 0) updateMarquee()
    }
}
