/*
 * Builds a sidebar entry, an icon and a label side by side, on top of FocusOutlineFrame. Focus is
 * shown only by a white background and a change of text and icon color, with no scale or border.
 * Two focus callbacks set up in the constructor recolor the label and icon, and setSelectedBtn
 * stores the selected flag that updateColors turns into a tint and a background. Every color
 * choice reads both the selected flag and touch mode.
 */
package com.sydavex.appstore.ui.market

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.common.LucideIconView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.focus.TouchModeTracker

/**
 * 侧栏按钮。使用 [FocusOutlineFrame] 的平滑 focus 反馈，选中态保持强调白色。
 */
class SidebarButton @JvmOverloads constructor(
    context: Context,
) : FocusOutlineFrame(context) {

    /**
     * The icon and label are always recolored together with the same color.
     */
    private val icon: LucideIconView
    private val label: TextView

    /**
     * Backing flag for setSelectedBtn and isSelectedBtn, read by both focus callbacks and by
     * updateColors.
     */
    private var selected = false

    init {
        cornerRadiusPx = 14f
        // A scale of 1 and zero durations mean focus causes no zoom and switches instantly.
        animateScale = 1f
        focusInDuration = 0L
        focusOutDuration = 0L
        normalBgColor = Color.TRANSPARENT
        focusBgColor = 0xFFFFFFFF.toInt()   // 纯白背景，焦点反馈用颜色变化
        focusBorderColor = Color.TRANSPARENT
        focusBorderWidth = 0f
        normalBorderWidth = 0f

        isFocusableInTouchMode = true
        // Blocking descendants makes the button itself the only focus target.
        descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

        val content = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }

        // For example, a large screen gives a 36sp label in a 44-unit icon box, and other screens
        // get 32sp and 40.
        val largeScreen = TvScreenScaler.isLargeScreen(context)
        val textSizePx = if (largeScreen) 36f else 32f
        val iconSizeDp = if (largeScreen) 44 else 40

        icon = LucideIconView(context)
        label = TextView(context)
        ViewShaker.styleTextView(label, textSizePx, 0xCCFFFFFF.toInt())
        icon.setColorFilter(0xCCFFFFFF.toInt())

        // In touch mode focus never darkens the content: selected is opaque white, otherwise
        // dimmed white. Otherwise a focused button gets near-black to contrast with the white
        // focus background, and an unfocused one falls back to the selected rule.
        onFocusVisual = { focused ->
            val color = if (TouchModeTracker.isTouchMode()) {
                if (isSelectedBtn()) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt()
            } else {
                if (focused) {
                    0xFF111111.toInt()
                } else if (isSelectedBtn()) {
                    0xFFFFFFFF.toInt()
                } else {
                    0xCCFFFFFF.toInt()
                }
            }
            label.setTextColor(color)
            icon.setColorFilter(color)
        }
        // This is skipped in touch mode. While focus is held or progress is above 0.01, it blends
        // dimmed white toward near-black by p, so the colors follow the background transition.
        onFocusAnimationUpdate = update@{ p ->
            if (TouchModeTracker.isTouchMode()) return@update
            if (isFocused || focusProgress > 0.01f) {
                val color = blendColors(0xCCFFFFFF.toInt(), 0xFF111111.toInt(), p)
                label.setTextColor(color)
                icon.setColorFilter(color)
            }
        }
        content.addView(icon, android.widget.LinearLayout.LayoutParams(iconSizeDp, iconSizeDp))
        content.addView(label, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // A 12-unit gap separates the icon from the label.
            leftMargin = 12
        })
        addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * The background is always updated for the selected state. Text and icon are recolored only
     * when no focus visual is showing, so a button selected while focused keeps its dark focus
     * color.
     */
    private fun updateColors() {
        normalBgColor = if (selected) 0x24FFFFFF else Color.TRANSPARENT
        if (TouchModeTracker.isTouchMode() || (!isFocused && focusProgress < 0.01f)) {
            val color = if (selected) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt()
            label.setTextColor(color)
            icon.setColorFilter(color)
        }
        // Requests a redraw so the new normalBgColor is painted.
        invalidate()
    }

    /**
     * The margin is applied to the icon, shifting the whole row, and defaults to 0.
     */
    fun setContent(iconRes: Int, text: String, leftMargin: Int = 0) {
        icon.setImageResource(iconRes)
        label.text = text
        (icon.layoutParams as? android.widget.LinearLayout.LayoutParams)?.leftMargin = leftMargin
    }

    fun setSelectedBtn(value: Boolean) {
        // Setting the same value again does nothing, which skips a redundant recolor.
        if (selected == value) return
        selected = value
        updateColors()
    }

    fun isSelectedBtn() = selected
}
