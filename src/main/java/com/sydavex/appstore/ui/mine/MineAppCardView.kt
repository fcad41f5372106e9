/*
 * Shows an installed app as a card with a rounded icon above a single-line name, and remembers the
 * package it was bound to. Focus slightly enlarges the card, adds a white inset border and
 * elevation, and brightens and scrolls the name through MarqueeTextHelper. As a ShakeSnapshotView
 * it can freeze its look: setShakeSnapshot(true) renders the card once into cachedBitmap, and draw
 * then paints that bitmap instead of the live content until setShakeSnapshot(false) releases it.
 * The icon drawable's callback is detached for that whole window and put back afterwards.
 */
package com.sydavex.appstore.ui.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.text.MarqueeTextHelper
import app.ui.style.ShakeSnapshotView
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.common.RoundedImageView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame

class MineAppCardView(context: Context) : FocusOutlineFrame(context), ShakeSnapshotView {

    private val container: LinearLayout
    private val iconView: RoundedImageView
    private val nameView: MarqueeTextView

    /**
     * Only bind sets this, so it stays null until the first bind.
     */
    var installedPackage: String? = null
        private set

    init {
        cornerRadiusPx = 24f
        // Focus grows the card to 1.04x instantly and raises its Z and elevation.
        animateScale = 1.04f
        focusInDuration = 0L
        focusOutDuration = 0L
        focusedTranslationZ = 20f
        focusedElevation = 8f
        normalBgColor = NORMAL_BG_COLOR
        focusBgColor = FOCUS_BG_COLOR
        normalBorderColor = Color.TRANSPARENT
        normalBorderWidth = 0f
        focusBorderColor = 0xFFFFFFFF.toInt()
        focusBorderWidth = 4f
        // The 4-unit focus border is drawn inside the card's bounds.
        focusBorderInset = true
        clipContentToRadius = false
        isFocusable = true
        // The card cannot take focus in touch mode, so touches do not move focus onto it.
        isFocusableInTouchMode = false
        // Turning off child and padding clipping lets content draw past the card's bounds.
        clipChildren = false
        clipToPadding = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
            setPadding(14, 20, 14, 20)
        }

        iconView = RoundedImageView(context).apply {
            cornerRadiusPx = 20f
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The 112-unit icon box matches the bitmap size used in toRoundedBitmap.
        val iconSize = 112
        container.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        nameView = MarqueeTextView(context)
        ViewShaker.styleTextView(nameView, 28f, 0xCCFFFFFF.toInt(), true)
        nameView.gravity = Gravity.CENTER
        nameView.defaultGravity = Gravity.CENTER
        nameView.isSingleLine = true
        nameView.ellipsize = TextUtils.TruncateAt.END
        // The name row is a fixed 42 units tall, 16 below the icon, and inset by 8 on each side.
        container.addView(nameView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            42,
        ).apply {
            topMargin = 16
            leftMargin = 8
            rightMargin = 8
        })

        addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        MarqueeTextHelper.attachMarquee(nameView, this)

        // With focus the name turns opaque white and starts scrolling. Without focus it is dimmed
        // and the marquee stops.
        onFocusVisual = {
            val nameColor = if (it) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt()
            nameView.setTextColor(nameColor)
            MarqueeTextHelper.setMarqueeText(nameView, it)
        }
    }

    /**
     * Paints the drawable into a 112x112 ARGB bitmap clipped to a rounded rect with a radius of
     * 20, so the rounding is baked into the pixels. bind uses it only below Lollipop and sets the
     * view's own radius to 0.
     */
    private fun toRoundedBitmap(drawable: Drawable): Bitmap {
        val size = 112
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val path = android.graphics.Path()
        val rect = android.graphics.RectF(0f, 0f, size.toFloat(), size.toFloat())
        val radius = 20f
        path.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW)
        // Saving and restoring the canvas scopes the clip to the drawable's drawing.
        val save = canvas.save()
        canvas.clipPath(path)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        canvas.restoreToCount(save)
        return bitmap
    }

    // 抖动动画期间：绘制缓存为 Bitmap，不画子视图
    private var cachedBitmap: Bitmap? = null
    /**
     * While true, draw falls through to super, so the capture records live content rather than the
     * previous bitmap.
     */
    private var drawingToCache = false

    override fun draw(canvas: Canvas) {
        // A valid cached bitmap replaces everything super.draw would paint, including children and
        // focus visuals, drawn at the origin.
        if (!drawingToCache && cachedBitmap != null && !cachedBitmap!!.isRecycled) {
            canvas.drawBitmap(cachedBitmap!!, 0f, 0f, null)
        } else {
            super.draw(canvas)
        }
    }

    private var savedDrawable: Drawable? = null
    private var savedCallback: Drawable.Callback? = null

    override fun setShakeSnapshot(capture: Boolean) {
        if (capture) {
            // A zero-sized view is skipped because Bitmap.createBitmap rejects non-positive
            // dimensions.
            if (width <= 0 || height <= 0) return
            // 临时将图标的 Drawable 与 View 断开，防止 caching 期间触发 invalidate
            val drawable = iconView.drawable
            // The savedDrawable == null check keeps a repeated capture from saving the null
            // callback set by the previous capture.
            if (drawable != null && savedDrawable == null) {
                savedDrawable = drawable
                savedCallback = drawable.callback
                drawable.callback = null
            }
            // An unrecycled bitmap of the current size is reused. Otherwise a new one is made and
            // the old one is recycled.
            val bitmap = cachedBitmap?.takeIf {
                !it.isRecycled && it.width == width && it.height == height
            } ?: run {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { cachedBitmap?.recycle(); cachedBitmap = it }
            }
            val canvas = Canvas(bitmap)
            // Clearing makes a reused bitmap start transparent instead of holding the last frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // The flag is set only around this single super.draw so that the draw override
            // forwards it.
            drawingToCache = true
            super.draw(canvas)
            drawingToCache = false
            // drawable 的 callback 在退出快照时恢复
            invalidate()
        } else {
            // 恢复原始 Drawable 的 callback，并释放缓存 Bitmap
            val saved = savedDrawable
            // The saved callback is restored, falling back to iconView when none was recorded.
            if (saved != null) {
                saved.callback = savedCallback ?: iconView
            }
            savedDrawable = null
            savedCallback = null
            // Dropping the bitmap sends draw back to normal live rendering.
            cachedBitmap?.recycle()
            cachedBitmap = null
            invalidate()
        }
    }

    /**
     * Stores the package and name and sets the icon. Below API 21 a non-null drawable is
     * pre-rounded into a bitmap. Otherwise RoundedImageView rounds it at 20, and a null drawable
     * clears the image. The name's color and marquee then follow the current focus: focused
     * restarts scrolling with the new name, and unfocused resets it.
     */
    fun bind(packageName: String, name: String, drawable: Drawable?) {
        installedPackage = packageName
        nameView.text = name

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && drawable != null) {
            iconView.cornerRadiusPx = 0f
            iconView.setImageBitmap(toRoundedBitmap(drawable))
        } else {
            iconView.cornerRadiusPx = 20f
            iconView.setImageDrawable(drawable)
        }
        nameView.setTextColor(if (isFocused) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt())
        if (isFocused) MarqueeTextHelper.setMarqueeText(nameView, true, name)
        else MarqueeTextHelper.resetMarquee(nameView)
    }

    companion object {
        /**
         * The resting background is NORMAL_BG_COLOR, and the focused background is FOCUS_BG_COLOR.
         */
        val NORMAL_BG_COLOR = 0x24FFFFFF
        val FOCUS_BG_COLOR = 0x33FFFFFF
        private val PRESSED_BG_COLOR = 0x26FFFFFF
    }
}
