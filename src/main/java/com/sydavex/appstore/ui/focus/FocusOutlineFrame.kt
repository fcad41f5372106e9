/*
 * A focusable FrameLayout that draws its own focus look and can scale and lift itself or
 * scaleTargetView. Behind the children it paints a shadow drawable or layered glow, then a
 * background fill. Over the children it paints a border. applyFocusState is the one place that
 * snaps focusProgress, scaleProgress and focusVisualProgress to 0 or 1. The draw passes then read
 * these values to blend between the normal and focus colors, widths and radii. Focus changes,
 * window attach and TouchModeTracker callbacks all go through applyFocusState, and a shared weak
 * reference unfocuses the previously focused frame.
 */
package com.sydavex.appstore.ui.focus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import androidx.core.view.animation.PathInterpolatorCompat
import java.lang.ref.WeakReference
import app.ui.style.ViewShaker
import viewclip.ViewClipHelper

open class FocusOutlineFrame @JvmOverloads constructor(
    context: Context,
) : FrameLayout(context) {

    /**
     * Mirrors focusProgress. onFocusOutEnd reads it when the shrink animation ends, so Z is
     * cleared only if no later focus-in has set it back to 1.
     */
    private var focusVisualProgress = 0f
    /**
     * When set, used as the scale pivot instead of the target's centre.
     */
    var customPivotX: Float? = null
    var customPivotY: Float? = null

    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val focusRect = RectF()
    private var focusAnimator: ValueAnimator? = null
    private val clipPath = Path()
    private val clipBounds = RectF()

    /**
     * Acts only while this view holds focus. Entering touch mode hides the focus look and leaving
     * it restores the look, both animated.
     */
    private val touchModeListener = object : TouchModeTracker.TouchModeListener {
        override fun onTouchModeChanged(inTouchMode: Boolean) {
            if (isFocused) {
                applyFocusState(focused = !inTouchMode, animated = true)
            }
        }
    }

    companion object {
        /**
         * Ease-out curve for scaling up; scaling down uses a plain decelerate curve.
         */
        private val focusInInterpolator: Interpolator = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f)
        private val focusOutInterpolator: Interpolator = DecelerateInterpolator(1.2f)

        /**
         * Process-wide, weakly held record of the last frame that gained focus; onFocusChanged
         * uses it to unfocus that frame.
         */
        private var focusedFrameRef: WeakReference<FocusOutlineFrame>? = null
        private var lastFocusUptime: Long = 0L

        /**
         * Linear ARGB blend in which a fully transparent endpoint borrows the other endpoint's
         * RGB, so a fade from transparent changes only alpha instead of passing through black.
         * Example: 0x00000000 to 0xFFFFFFFF at 0.5 gives alpha 127 with RGB 255,255,255, not mid
         * grey.
         */
        fun blendColors(startColor: Int, endColor: Int, fraction: Float): Int {
            if (fraction <= 0f) return startColor
            if (fraction >= 1f) return endColor

            val startA = Color.alpha(startColor)
            val endA = Color.alpha(endColor)

            // Both ends are invisible, so any blend would be too; the channel math is skipped.
            if (startA == 0 && endA == 0) return Color.TRANSPARENT

            val startR: Int
            val startG: Int
            val startB: Int
            val endR: Int
            val endG: Int
            val endB: Int

            if (startA == 0) {
                startR = Color.red(endColor)
                startG = Color.green(endColor)
                startB = Color.blue(endColor)
            } else {
                startR = Color.red(startColor)
                startG = Color.green(startColor)
                startB = Color.blue(startColor)
            }

            if (endA == 0) {
                endR = Color.red(startColor)
                endG = Color.green(startColor)
                endB = Color.blue(startColor)
            } else {
                endR = Color.red(endColor)
                endG = Color.green(endColor)
                endB = Color.blue(endColor)
            }

            return Color.argb(
                (startA + (endA - startA) * fraction).toInt().coerceIn(0, 255),
                (startR + (endR - startR) * fraction).toInt().coerceIn(0, 255),
                (startG + (endG - startG) * fraction).toInt().coerceIn(0, 255),
                (startB + (endB - startB) * fraction).toInt().coerceIn(0, 255)
            )
        }

        /** 失焦缩放动画结束后，若仍处于未聚焦状态则清除目标的 Z 轴高度 */
        private fun onFocusOutEnd(focused: Boolean, owner: FocusOutlineFrame, target: View) {
            // Runs as the scale animation's end action. focused is the state the animation started
            // for, and the progress check skips clearing when focus has since come back.
            if (!focused && owner.focusVisualProgress < 0.5f) {
                ViewClipHelper.setTranslationZ(target, 0f)
                ViewClipHelper.setElevation(target, 0f)
            }
        }
    }

    /**
     * Always 0 or 1 as set by applyFocusState; drives color, width, fill and radius blending
     * during drawing.
     */
    var focusProgress = 0f
        protected set

    /**
     * Gates the glow in drawFocusVisuals, which draws it only above 0.05, while focusAnimator is
     * set, or when an idle glow radius is set.
     */
    var scaleProgress = 0f
        protected set

    /**
     * When both are set, currentCornerRadiusPx interpolates between them by focusProgress.
     */
    var normalCornerRadiusPx: Float? = null
    var focusedCornerRadiusPx: Float? = null

    var clipContentToRadius = false
        set(value) {
            // Invalidate so dispatchDraw applies or drops the clip at once.
            field = value
            invalidate()
        }

    /**
     * When false, applyFocusState updates only progress and drawing, and leaves the target's
     * scale, pivot, translationZ and elevation alone.
     */
    var manageScale = true
    var animateScale = 1.1f
    /**
     * Durations in milliseconds; a value of 0 or less applies scale and Z immediately, without
     * animation.
     */
    var focusInDuration = 140L
    var focusOutDuration = 110L
    /**
     * Applied to the scale target when focused. On an animated focus-out it is reset only after
     * the shrink ends.
     */
    var focusedTranslationZ = 8f
    var focusedElevation = 0f

    /**
     * The normal* values are the idle look and the focus* values are the look at progress 1;
     * drawing blends each pair. A non-transparent *EndColor turns the fill into a left-to-right
     * gradient.
     */
    var normalBgColor = Color.TRANSPARENT
    var normalBgEndColor = Color.TRANSPARENT
    var normalBorderColor = Color.TRANSPARENT
    var normalBorderWidth = 0f

    var focusBgColor = Color.TRANSPARENT
    var focusBgEndColor = Color.TRANSPARENT
    var focusShadowColor = Color.TRANSPARENT
    var focusShadowRadius = 0f
    var focusShadowDx = 0f
    var focusShadowDy = 0f
    var focusBorderColor = Color.WHITE
    var focusBorderWidth = 4.5f
    /**
     * Grows the fill and border rectangles outward by this many pixels on every side.
     */
    var focusPaddingPx = 0f

    /**
     * If set, replaces the computed glow whenever focusProgress is above 0.001; it is drawn over
     * the whole view, with alpha scaled by progress.
     */
    var focusShadowDrawable: Drawable? = null

    /**
     * Idle glow values, blended toward the focusShadow* values by focusProgress.
     */
    var shadowColor = Color.TRANSPARENT
    var shadowRadius = 0f
    var shadowDx = 0f
    var shadowDy = 0f
    /**
     * Bottom-only keeps the top and sides at the view edge and extends only the bottom by the
     * spread. The inset shrinks the glow rectangle on all sides.
     */
    var shadowBottomOnly: Boolean = false
    var shadowInsetPx: Float = 0f

    /** 为 true 时焦点边框向内收缩绘制 */
    var focusBorderInset = true

    var cornerRadiusPx = 28f
        set(value) {
            field = value
            // clipPath bakes in the radius at build time, so it must be rebuilt here.
            updateClipPath()
            invalidate()
        }

    /**
     * Called at the start of every applyFocusState with the effective focus, which is false in
     * touch mode even while the view holds focus.
     */
    var onFocusVisual: ((Boolean) -> Unit)? = null

    var onFocusAnimationUpdate: ((Float) -> Unit)? = null
        set(value) {
            field = value
            // A new listener is called at once with the current progress, so it starts in sync.
            value?.invoke(focusProgress)
        }

    /**
     * setWillNotDraw(false) is needed for draw to run on a ViewGroup. Child, padding and outline
     * clipping are off so the glow, padding and scaled content can extend past the bounds. The
     * platform highlight is disabled on API 26 and later, so only this drawing shows.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = false
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        ViewClipHelper.setClipToOutline(this, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
    }

    /**
     * Paints behind the children: first the shadow drawable or the glow layers, then the
     * background fill. Each is skipped when all of its colors are transparent.
     */
    private fun drawFocusVisuals(canvas: Canvas) {
        val radius = currentCornerRadiusPx

        val shouldDrawFocusShadow = scaleProgress > 0.05f || focusAnimator != null || shadowRadius > 0.5f
        if (shouldDrawFocusShadow) {
            val progress = focusProgress
            val drawable = focusShadowDrawable

            // The drawable is used only while progress is visible. At progress 0 the idle glow
            // built from the shadow* values is drawn instead.
            if (progress > 0.001f && drawable != null) {
                drawable.alpha = (progress * 255).toInt().coerceIn(0, 255)
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
            } else {
                val glowColor = blendColors(shadowColor, focusShadowColor, progress)
                val glowRadius = shadowRadius + (focusShadowRadius - shadowRadius) * progress
                val glowDx = shadowDx + (focusShadowDx - shadowDx) * progress
                val glowDy = shadowDy + (focusShadowDy - shadowDy) * progress

                if (glowRadius > 0.5f && Color.alpha(glowColor) > 0) {
                    drawGlowLayers(
                        canvas, width.toFloat(), height.toFloat(), radius,
                        glowRadius, glowDx, glowDy, glowColor
                    )
                }
            }
        }

        val fillProgress = focusProgress
        // The fill is drawn when focused, or when an idle background color is set.
        if (fillProgress > 0.001f || normalBgColor != Color.TRANSPARENT || normalBgEndColor != Color.TRANSPARENT) {
            val fillStart = blendColors(normalBgColor, focusBgColor, fillProgress)
            val fillEnd = blendColors(normalBgEndColor, focusBgEndColor, fillProgress)

            if (Color.alpha(fillStart) > 0 || Color.alpha(fillEnd) > 0) {
                TvFocusVisuals.drawFilledFocus(
                    canvas, width, height, radius,
                    fillStart, focusPaddingPx, fillEnd
                )
            }
        }
    }

    /**
     * Fakes a blur with five stacked round rects, drawn from the widest (spread = glowRadius) to
     * the narrowest (spread = glowRadius/5). Alpha is (1-fraction)^2 * 0.35 of the color's alpha.
     * Example with alpha 255 and glowRadius 20: layer 5 (spread 20) gets 0, clamped to 1; layer 1
     * (spread 4) gets 255*0.64*0.35 = 57.
     */
    private fun drawGlowLayers(
        canvas: Canvas, width: Float, height: Float,
        radius: Float, glowRadius: Float, glowDx: Float, glowDy: Float,
        glowColor: Int
    ) {
        val colorAlpha = Color.alpha(glowColor)
        if (glowRadius <= 0.5f || colorAlpha <= 0) return

        val colorR = Color.red(glowColor)
        val colorG = Color.green(glowColor)
        val colorB = Color.blue(glowColor)

        val layerCount = 5
        focusPaint.style = Paint.Style.FILL

        for (i in layerCount downTo 1) {
            val fraction = i.toFloat() / layerCount.toFloat()
            val spread = glowRadius * fraction
            val inv = 1f - fraction
            val alpha = (colorAlpha * (inv * inv) * 0.35f).toInt().coerceIn(1, 255)
            focusPaint.color = Color.argb(alpha, colorR, colorG, colorB)

            // In bottom-only mode the radius stays fixed and the rect grows only downward.
            // Otherwise the rect and radius grow by the spread on every side. Both are shifted by
            // glowDx/glowDy.
            val layerCornerRadius = if (shadowBottomOnly) radius else radius + spread
            val inset = shadowInsetPx
            if (shadowBottomOnly) {
                focusRect.set(
                    inset + glowDx, inset + glowDy,
                    width - inset + glowDx, height - inset + spread + glowDy,
                )
            } else {
                focusRect.set(
                    -spread + glowDx + inset, -spread + glowDy + inset,
                    width + spread + glowDx - inset, height + spread + glowDy - inset,
                )
            }
            canvas.drawRoundRect(focusRect, layerCornerRadius, layerCornerRadius, focusPaint)
        }
    }

    /**
     * Built from the current size and radius. Called on size change, on radius change, and on each
     * applyFocusState when normalCornerRadiusPx is set.
     */
    private fun updateClipPath() {
        clipPath.reset()
        clipBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        val radius = currentCornerRadiusPx
        clipPath.addRoundRect(clipBounds, radius, radius, Path.Direction.CW)
    }

    /**
     * Offers only this frame as a focus candidate, never its children, whatever the direction and
     * focusableMode.
     */
    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        if (!isFocusable) return
        views.add(this)
    }

    /**
     * The view that is scaled and lifted on focus; when null, the frame itself is.
     */
    var scaleTargetView: View? = null

    /**
     * Snaps every progress value to its target with no tween; only scale animates. Effective focus
     * also requires that neither TouchModeTracker nor the view is in touch mode.
     */
    fun applyFocusState(focused: Boolean, animated: Boolean) {
        val effectiveFocused = focused && !TouchModeTracker.isTouchMode && !isInTouchMode
        val targetProgress = if (effectiveFocused) 1f else 0f
        onFocusVisual?.invoke(effectiveFocused)

        focusAnimator?.cancel()
        focusAnimator = null

        val target = scaleTargetView ?: this

        // 缩放目标不是自身时，自身的缩放保持为 1.0
        if (target != this && manageScale) {
            scaleX = 1f
            scaleY = 1f
        }

        // Compared before the values are overwritten, so an unchanged state causes no redraw.
        val progressChanged = focusProgress != targetProgress || focusVisualProgress != targetProgress
        focusVisualProgress = targetProgress
        focusProgress = targetProgress
        scaleProgress = targetProgress

        if (normalCornerRadiusPx != null) {
            updateClipPath()
        }

        onFocusAnimationUpdate?.invoke(targetProgress)

        if (progressChanged) invalidate()

        if (!manageScale) return

        val targetScale = if (effectiveFocused) animateScale else 1f

        // The pivot is recomputed on every call so size changes are picked up; a zero-sized target
        // pivots at 0.
        target.pivotX = customPivotX ?: if (target.width > 0) target.width / 2f else 0f
        target.pivotY = customPivotY ?: if (target.height > 0) target.height / 2f else 0f

        val duration = if (effectiveFocused) focusInDuration else focusOutDuration
        if (!animated || duration <= 0L) {
            target.animate().cancel()
            target.scaleX = targetScale
            target.scaleY = targetScale
            ViewClipHelper.setTranslationZ(target, if (effectiveFocused) focusedTranslationZ else 0f)
            ViewClipHelper.setElevation(target, if (effectiveFocused) focusedElevation else 0f)
            return
        }

        // Raise Z before scaling up. On focus-out, Z is cleared only by onFocusOutEnd after the
        // shrink finishes.
        if (effectiveFocused) {
            ViewClipHelper.setTranslationZ(target, focusedTranslationZ)
            ViewClipHelper.setElevation(target, focusedElevation)
        }

        val interpolator = if (effectiveFocused) focusInInterpolator else focusOutInterpolator

        // Cancel any running animation so its end action does not fire against the new state.
        target.animate().cancel()
        target.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .withEndAction { onFocusOutEnd(effectiveFocused, this, target) }
            .start()
    }

    /**
     * Children are clipped to the rounded path only when clipContentToRadius is on and the radius
     * is positive. The border is drawn after the children, so it lies on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val radius = currentCornerRadiusPx
        if (clipContentToRadius && radius > 0f) {
            val saved = canvas.save()
            canvas.clipPath(clipPath)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saved)
        } else {
            super.dispatchDraw(canvas)
        }

        val progress = focusProgress
        // && binds tighter than || here: draw when focused, or when an idle border has both a
        // color and a width.
        if (progress > 0.001f || normalBorderColor != Color.TRANSPARENT && normalBorderWidth > 0f) {
            val borderColor = blendColors(normalBorderColor, focusBorderColor, progress)
            // Example: normal width 0 and focus width 4.5 give 4.5 at progress 1.
            val borderWidth = if (progress > 0f) {
                normalBorderWidth + (focusBorderWidth - normalBorderWidth) * progress
            } else normalBorderWidth

            if (Color.alpha(borderColor) > 0 && borderWidth > 0f) {
                TvFocusVisuals.drawFocusBorder(
                    canvas, width, height, radius,
                    borderColor, borderWidth, focusPaddingPx, focusBorderInset
                )
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // The glow and fill go before super.draw, so the view's background and children paint over
        // them.
        drawFocusVisuals(canvas)
        super.draw(canvas)
    }

    /**
     * Both radii set: interpolate (n=8, f=16 at progress 1 gives 16). Only normal set: use n when
     * idle and cornerRadiusPx when focused. Otherwise: always use cornerRadiusPx.
     * focusedCornerRadiusPx alone is ignored.
     */
    val currentCornerRadiusPx: Float
        get() {
            val n = normalCornerRadiusPx
            val f = focusedCornerRadiusPx
            return if (n != null && f != null) {
                n + (f - n) * focusProgress
            } else if (n != null) {
                if (focusProgress > 0f) cornerRadiusPx else n
            } else {
                cornerRadiusPx
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        TouchModeTracker.addListener(touchModeListener)
        // If the view is attached while focused in touch mode, clear the focus look without
        // animation.
        if (isFocused && (TouchModeTracker.isTouchMode || isInTouchMode)) {
            applyFocusState(false, false)
        }
    }

    override fun onDetachedFromWindow() {
        TouchModeTracker.removeListener(touchModeListener)
        focusAnimator?.cancel()
        focusAnimator = null
        // Drop the shared reference if it points here, so a later focus gain elsewhere does not
        // reach a detached frame.
        if (focusedFrameRef?.get() === this) {
            focusedFrameRef = null
        }
        super.onDetachedFromWindow()
    }

    /**
     * On gain, unfocuses the previous frame when both share a window or either has no window
     * token, then records this frame and applies focus unless in touch mode. On loss, calls
     * ViewShaker.stopShake and animates back to idle.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        val now = SystemClock.uptimeMillis()
        if (gainFocus) {
            lastFocusUptime = now
            lastFocusChangeTime = now

            val previousFocused = focusedFrameRef?.get()
            if (previousFocused != null && previousFocused !== this &&
                (previousFocused.windowToken == null || windowToken == null
                    || previousFocused.windowToken == windowToken)
            ) {
                previousFocused.applyFocusState(false, true)
            }
            focusedFrameRef = WeakReference(this)

            applyFocusState(!TouchModeTracker.isTouchMode && !isInTouchMode, true)
        } else {
            lastFocusChangeTime = now
            ViewShaker.stopShake(this)
            applyFocusState(false, true)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The clip path depends on the size, so rebuild it for the new dimensions.
        updateClipPath()
    }

    private var lastFocusChangeTime = 0L
    /**
     * Set by performLongClick and reset on every ACTION_DOWN, so the UP after a long press does
     * not also click.
     */
    private var longPressed = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch down switches the whole app into touch mode, and every attached frame is
        // notified through its listener.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            TouchModeTracker.enterTouchMode()
            longPressed = false
        }

        // Captured before super, because the default handling may take focus on this very touch.
        val wasFocusedBeforeDispatch = isFocused

        val handled = super.onTouchEvent(event)

        // The default handling spends the first tap on a touch-mode-focusable view on taking
        // focus. So an UP inside the bounds, without a long press, on a frame not focused before
        // this gesture, clicks directly.
        if (event.actionMasked == MotionEvent.ACTION_UP &&
            isClickable &&
            isEnabled &&
            !longPressed &&
            event.x >= 0 && event.x <= width && event.y >= 0 && event.y <= height &&
            (TouchModeTracker.isTouchMode || isInTouchMode) &&
            isFocusableInTouchMode && !wasFocusedBeforeDispatch
        ) {
            performClick()
            return true
        }

        // Clickable frames report every event as consumed.
        if (!handled && isClickable) {
            return true
        }

        return handled
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun performLongClick(): Boolean {
        longPressed = true
        return super.performLongClick()
    }
}
