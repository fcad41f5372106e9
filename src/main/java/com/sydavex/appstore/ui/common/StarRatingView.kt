/*
 * Draws five stars in a row and fills them up to a fractional rating. Every star is first drawn in
 * the translucent empty paint. Then the filled paint is drawn inside a clip rectangle whose width
 * is the star's share of the rating. The measured size is fixed by starSize and gap alone, and a
 * single starPath is rebuilt for each star during onDraw.
 */
package com.sydavex.appstore.ui.common

import viewclip.ViewClipHelper
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** 轻量 5 星评分（本地绘制）。 */
class StarRatingView(context: Context) : View(context) {
    var rating: Float = 5f
        set(value) {
            // Values are clamped, so 7 becomes 5 and -1 becomes 0. Every value still triggers a
            // redraw.
            field = value.coerceIn(0f, 5f)
            invalidate()
        }
    var starSize: Float = 32f
        set(value) {
            field = value
            // A new size changes the measured width and height, so this asks for layout rather
            // than only a redraw.
            requestLayout()
        }
    var gap: Float = 6f

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFC107.toInt()
        style = Paint.Style.FILL
    }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF
        style = Paint.Style.FILL
    }
    private val starPath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = starSize
        // The measure specs are ignored. With the defaults this gives 32*5 + 6*4 = 184 by 32
        // pixels.
        val w = starSize * 5 + gap * 4
        setMeasuredDimension(w.toInt(), h.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val s = starSize
        val half = s / 2f
        for (i in 0 until 5) {
            val cx = i * (s + gap) + half
            val cy = height / 2f
            // This gives each star's share of the rating, from 0 to 1. For rating 3.5, stars 0 to
            // 2 get 1, star 3 gets 0.5 and star 4 gets 0.
            val fill = (rating - i).coerceIn(0f, 1f)
            buildStarPath(cx, cy, half)
            // draw empty star
            canvas.drawPath(starPath, emptyPaint)
            // draw filled part with ViewClipHelper
            if (fill > 0f) {
                val checkpoint = canvas.save()
                // Star 3 with the defaults has cx = 3*38 + 16 = 130. With fill 0.5, right = 114 +
                // 16 = 130, so the left half of the star is painted.
                val right = cx - half + s * fill
                ViewClipHelper.clipCanvas(canvas, cx - half, cy - half, right, cy + half)
                canvas.drawPath(starPath, fillPaint)
                canvas.restoreToCount(checkpoint)
            }
        }
    }

    /**
     * The path has ten vertices that alternate between the outer radius r and an inner radius of
     * 0.45r. Even indices are points and odd indices are notches.
     */
    private fun buildStarPath(cx: Float, cy: Float, r: Float) {
        starPath.reset()
        val innerR = r * 0.45f
        for (i in 0 until 10) {
            // vertices 36° apart, starting at -90° (top)
            val angle = Math.toRadians(i * 36.0 + -90.0)
            val radius = if (i % 2 == 0) r else innerR
            val x = (cx + cos(angle) * radius).toFloat()
            val y = (cy + sin(angle) * radius).toFloat()
            if (i == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
    }
}
