/*
 * Shows a translucent dark rounded veil over content, with a centred ring whose pie-shaped fill
 * reports download progress. showProgress is the only entry point: it either hides the overlay, or
 * shows it and passes the value to the inner ring. The ring clamps the value and repaints only
 * when something changed. The overlay never takes focus, clicks or accessibility attention.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import kotlin.math.min

class DownloadProgressOverlay(
    context: Context,
    cornerRadius: Float,
    size: Int = 92,
) : FrameLayout(context) {
    private val progressRing = ProgressRing(context)

    init {
        background = GradientDrawable().apply {
            setColor(Color.argb(153, 0, 0, 0))
            this.cornerRadius = cornerRadius
        }
        addView(progressRing, LayoutParams(size, size, Gravity.CENTER))
        visibility = GONE
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        isLongClickable = false
        // Keeps focus from reaching the ring as well as the overlay itself.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        progressRing.isFocusable = false
        progressRing.isClickable = false
    }

    fun showProgress(progress: Int, indeterminate: Boolean, visible: Boolean) {
        if (!visible) {
            if (visibility != GONE) {
                // Cancelling any running view animation and resetting alpha keeps an earlier fade
                // from leaving the overlay partly transparent or changing it after this call.
                animate().cancel()
                alpha = 1f
                visibility = GONE
            }
            return
        }
        animate().cancel()
        alpha = 1f
        visibility = VISIBLE
        progressRing.setProgress(progress, indeterminate)
    }

    private class ProgressRing(context: Context) : View(context) {
        private val strokeWidth = 6.5f
        private var progress = 0
        private var indeterminate = false
        private val strokeBounds = RectF()
        private val fillBounds = RectF()
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@ProgressRing.strokeWidth
            color = Color.WHITE
        }
        private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(128, 0, 0, 0)
        }
        private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(235, 255, 255, 255)
        }

        fun setProgress(progress: Int, indeterminate: Boolean) {
            // Indeterminate, or 100 and above, both show a full disc; otherwise progress is
            // clamped to 0..100, so -5 shows empty and 42 stays 42.
            val nextIndeterminate = indeterminate || progress >= 100
            val nextProgress = if (nextIndeterminate) {
                100
            } else {
                progress.coerceIn(0, 100)
            }
            // Skipping unchanged values avoids a redraw on every repeated update.
            if (this.progress == nextProgress && this.indeterminate == nextIndeterminate) return
            this.progress = nextProgress
            this.indeterminate = nextIndeterminate
            progressPaint.color = Color.WHITE
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawArc(strokeBounds, 0f, 360f, false, strokePaint)
            canvas.drawArc(fillBounds, 0f, 360f, true, trackPaint)
            // The wedge starts at twelve o'clock (-90 degrees) and sweeps clockwise; a progress of
            // 25 gives 90 degrees.
            val sweep = progress / 100f * 360f
            if (sweep > 0f) {
                canvas.drawArc(fillBounds, -90f, sweep, true, progressPaint)
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val halfStroke = strokeWidth / 2f
            val centerX = w / 2f
            val centerY = h / 2f
            // Insets keep the stroke inside the view. For the default 92px ring the centre is 46
            // and the half stroke is 3.25, so the radius is 41.75 and the fill radius is 41.75 -
            // 3.25 - 4.5 = 34, leaving a 4.5px gap inside the stroke.
            val radius = min(centerX, centerY) - halfStroke - 1f
            strokeBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
            val fillRadius = radius - halfStroke - 4.5f
            fillBounds.set(
                centerX - fillRadius,
                centerY - fillRadius,
                centerX + fillRadius,
                centerY + fillRadius,
            )
        }
    }
}
