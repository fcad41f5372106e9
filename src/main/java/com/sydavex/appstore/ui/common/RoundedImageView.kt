/*
 * Draws an image view clipped to a rounded rectangle, using either one radius for every corner or
 * eight per-corner radii. On API 21 and later the clipping comes from a view outline that is
 * installed at construction. Below API 21, draw clips the canvas to clipPath instead. Both
 * property setters and onSizeChanged rebuild clipPath and invalidate the outline, so the path and
 * the outline always follow the current size and radii.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.RequiresApi

open class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    /**
     * Setting a non-negative value clears cornerRadii, so the uniform radius takes over again. A
     * negative value leaves any per-corner array in place.
     */
    var cornerRadiusPx: Float = 24f
        set(value) {
            field = value
            if (value >= 0f) cornerRadii = null
            updateClipPath()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                invalidateOutline()
            }
            invalidate()
        }
    var cornerRadii: FloatArray? = null
        set(value) {
            // The array is stored as a copy, so later writes to the caller's array do not change
            // the shape without a rebuild. Arrays shorter than 8 make updateClipPath fall back to
            // cornerRadiusPx, but the outline still takes its path branch.
            field = value?.copyOf()
            updateClipPath()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                invalidateOutline()
            }
            invalidate()
        }

    private val clipPath = Path()
    private val bounds = RectF()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline helper is marked RequiresApi LOLLIPOP, so it is only touched behind this
            // check.
            OutlineInstaller.install(this)
        }
    }

    /**
     * Entries are x/y pairs in Path order: top-left, top-right, bottom-right, bottom-left. For
     * example, 12 fills the first four slots so the top corners round and the bottom ones stay
     * square. A negative input becomes 0.
     */
    fun setTopOnlyCornerRadius(radiusPx: Float) {
        val radius = radiusPx.coerceAtLeast(0f)
        cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
    }

    private fun updateClipPath() {
        clipPath.reset()
        // Before the first layout, width and height are 0, so the path is empty until
        // onSizeChanged rebuilds it.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        val radii = cornerRadii
        if (radii != null && radii.size >= 8) {
            clipPath.addRoundRect(bounds, radii, Path.Direction.CW)
        } else {
            clipPath.addRoundRect(
                bounds,
                cornerRadiusPx,
                cornerRadiusPx,
                Path.Direction.CW
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // For example, cornerRadiusPx 0 with no per-corner array skips the clip entirely.
        val hasCustomCorners = cornerRadii != null || cornerRadiusPx > 0f
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && hasCustomCorners) {
            // Saving and restoring to this count keeps the clip from leaking into whatever the
            // parent draws afterwards.
            val checkpoint = canvas.save()
            canvas.clipPath(clipPath)
            super.draw(canvas)
            canvas.restoreToCount(checkpoint)
        } else {
            super.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline()
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private object OutlineInstaller {
        fun install(view: RoundedImageView) {
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, outline: Outline) {
                    if (view.cornerRadii != null) {
                        // From API 30 any path is accepted. Below that only a convex path may be
                        // set, and a non-convex one falls back to the plain rectangle with no
                        // rounding.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            outline.setPath(view.clipPath)
                        } else if (view.clipPath.isConvex) {
                            outline.setConvexPath(view.clipPath)
                        } else {
                            outline.setRect(0, 0, v.width, v.height)
                        }
                    } else {
                        outline.setRoundRect(0, 0, v.width, v.height, view.cornerRadiusPx)
                    }
                }
            }
            // Without this flag the outline would only shape shadows and would not clip the drawn
            // content.
            view.clipToOutline = true
        }
    }
}
