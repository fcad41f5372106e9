/*
 * Shared painter for the focus fill and border, called by FocusOutlineFrame during its draw
 * passes. It keeps one fill paint and one stroke paint, plus a reusable rect for the border,
 * across all calls. Each call sets the paint fields it uses before drawing.
 */
package com.sydavex.appstore.ui.focus

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * 焦点视觉绘制统一入口。
 */
internal object TvFocusVisuals {

    enum class ThemeStyle {
        DEFAULT_WHITE,   // 默认白边
        NEON_BLUE,       // 霓虹蓝
        CYBER_GOLD,      // 赛博金
        EMERALD_GREEN,   // 翡翠绿
        GLASSMORPHISM,   // 玻璃拟态
        SIMPLE_DARK      // 极简暗黑
    }

    private var currentTheme: ThemeStyle = ThemeStyle.DEFAULT_WHITE

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE
        isDither = true
    }

    private val tempRect = RectF()

    /**
     * The fill is a round rect grown by focusPadding on every side. A non-transparent end color
     * makes a horizontal gradient across it, and color is set to opaque white so the paint alpha
     * does not fade the shader. The shader is cleared afterwards so the shared paint does not
     * carry it into the next solid fill.
     */
    fun drawFilledFocus(
        canvas: Canvas, width: Int, height: Int, radius: Float,
        fillColor: Int, focusPadding: Float, fillEndColor: Int
    ) {
        if (fillColor == Color.TRANSPARENT && fillEndColor == Color.TRANSPARENT) return

        val rect = RectF(
            -focusPadding, -focusPadding,
            width + focusPadding, height + focusPadding
        )

        if (fillEndColor != Color.TRANSPARENT) {
            fillPaint.apply {
                color = Color.WHITE
                shader = LinearGradient(
                    rect.left, rect.centerY(), rect.right, rect.centerY(),
                    fillColor, fillEndColor, Shader.TileMode.CLAMP
                )
            }
        } else {
            fillPaint.apply {
                shader = null
                color = fillColor
            }
        }

        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        fillPaint.shader = null
    }

    /**
     * The stroke is centred on its path, so the rect is moved by half the stroke. Inside mode
     * keeps the outer edge at the bounds plus padding and shrinks the radius by half the stroke.
     * Outside mode puts the inner edge there and grows the radius. Example: width 100, stroke 4,
     * padding 0, inside: rect spans 2..98 and radius 28 becomes 26.
     */
    fun drawFocusBorder(
        canvas: Canvas, width: Int, height: Int, radius: Float,
        borderColor: Int, borderWidth: Float, focusPadding: Float,
        insideFrame: Boolean
    ) {
        if (borderColor == Color.TRANSPARENT || borderWidth <= 0f) return

        val halfStroke = borderWidth / 2f
        strokePaint.apply {
            color = borderColor
            strokeWidth = borderWidth
        }

        val inset: Float
        val cLeft: Float
        val cTop: Float
        val cRight: Float
        val cBottom: Float
        val cornerRadius: Float

        if (insideFrame) {
            inset = halfStroke - focusPadding
            cLeft = inset
            cTop = inset
            cRight = width - halfStroke + focusPadding
            cBottom = height - halfStroke + focusPadding
            cornerRadius = (radius - halfStroke).coerceAtLeast(0f)
        } else {
            val negInset = -halfStroke - focusPadding
            cLeft = negInset
            cTop = negInset
            cRight = width + halfStroke + focusPadding
            cBottom = height + halfStroke + focusPadding
            cornerRadius = radius + halfStroke
        }

        tempRect.set(cLeft, cTop, cRight, cBottom)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, strokePaint)
    }
}
