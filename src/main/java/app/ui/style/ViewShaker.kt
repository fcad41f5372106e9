/*
 * Runs short back-and-forth shake animations on views, and also builds drawables and styles
 * TextViews. Each shake bumps a per-view integer token. Animation steps and delayed cleanups
 * compare against that token and quietly stop once a newer shake or stopShake has replaced it.
 * While a view shakes, every MarqueeTextView in its subtree is paused, and either the view itself
 * or a given ancestor gets a hardware layer. The view's own layer is dropped when the shake ends,
 * and the ancestor's layer is dropped by a cleanup posted 350 ms later. Views are held as
 * WeakHashMap keys.
 */
package app.ui.style

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.market.AppCardView
import java.util.WeakHashMap

object ViewShaker {
    /**
     * This is the per-view generation token. Only resetShake increments it.
     */
    private val shakeCounts: WeakHashMap<View, Int> = WeakHashMap()
    /**
     * Maps a shaken view to the ancestor that was given a hardware layer for it, so a cleanup can
     * turn that layer off later.
     */
    private val savedLayerViews: WeakHashMap<View, View> = WeakHashMap()
    /**
     * Holds the delayed cleanup posted after a shake, so that a new shake or stopShake can cancel
     * it.
     */
    private val pendingRunnables: WeakHashMap<View, Runnable> = WeakHashMap()

    /**
     * Runs one 50 ms linear step from `from` to `to`, then recurses with the ends swapped while
     * remaining is above zero. For example, starting with amplitude 10 and remaining 4 gives five
     * steps: -10→10, 10→-10, -10→10, 10→-10, -10→10. That takes 250 ms, after which translation
     * resets to 0.
     */
    private fun animateShake(
        view: View,
        horizontal: Boolean,
        from: Float,
        to: Float,
        remaining: Int,
        token: Int
    ) {
        // A token mismatch means this shake was superseded, and the step returns without changing
        // translation. A view without a window token is detached and is reset at once.
        if (shakeCounts[view] != token) {
            return
        }
        if (view.windowToken == null) {
            stopShake(view)
            return
        }
        if (horizontal) {
            view.translationX = from
        } else {
            view.translationY = from
        }
        val animator: ViewPropertyAnimator = view.animate().setDuration(50).setInterpolator(LinearInterpolator())
        if (horizontal) {
            animator.translationX(to)
        } else {
            animator.translationY(to)
        }
        animator.withEndAction {
            // A newer shake on this view supersedes this one.
            if (shakeCounts[view] != token) {
                return@withEndAction
            }
            // The shake also ends early if the view detaches mid-shake, going straight to the
            // reset branch.
            if (remaining > 0 && view.windowToken != null) {
                // Swap the ends so the next step moves back the other way.
                animateShake(view, horizontal, to, from, remaining - 1, token)
            } else {
                view.translationX = 0f
                view.translationY = 0f
                // Only the view's own layer is dropped here. A saved ancestor layer stays on for
                // 350 ms more, until the posted cleanup runs, and that cleanup also bails out if
                // the token has changed.
                if (view.layerType != View.LAYER_TYPE_NONE) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                }
                setShakePausedRecursive(view, false)
                (view as? ShakeSnapshotView)?.setShakeSnapshot(false)
                val cleanup: Runnable = Runnable {
                    if (shakeCounts[view] != token) {
                        return@Runnable
                    }
                    clearLayerAndCallbacks(view)
                }
                pendingRunnables[view] = cleanup
                view.postDelayed(cleanup, 350L)
            }
        }.start()
    }

    /**
     * Cancels any pending cleanup. If an ancestor was saved for this view, it forgets it and turns
     * off that ancestor's layer; with no saved ancestor, it returns right after cancelling.
     */
    private fun clearLayerAndCallbacks(view: View) {
        pendingRunnables.remove(view)?.let { runnable ->
            view.removeCallbacks(runnable)
        }
        val layerRoot: View = savedLayerViews.remove(view) ?: return
        if (layerRoot.layerType != View.LAYER_TYPE_NONE) {
            layerRoot.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    /**
     * Walks the subtree depth-first, root included, and pauses or resumes every MarqueeTextView it
     * finds.
     */
    private fun setShakePausedRecursive(root: View, paused: Boolean) {
        if (root is MarqueeTextView) {
            root.setShakePaused(paused)
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                setShakePausedRecursive(root.getChildAt(index), paused)
            }
        }
    }

    /**
     * Horizontal shake with an amplitude of 10.
     */
    fun shakeWithLayer(view: View, layerRoot: View? = null) {
        startShake(view, true, layerRoot)
    }

    private fun startShake(view: View, horizontal: Boolean, layerRoot: View?) {
        // Anchored means the same ancestor is still saved and still layered from an earlier shake
        // whose cleanup has not run yet. In that case its layer is kept instead of being switched
        // off and on again.
        val anchored: Boolean = layerRoot?.let { root -> savedLayerViews[view] === root && root.layerType != View.LAYER_TYPE_NONE } == true
        // resetShake must run before the token is read below, because it bumps the token and
        // cancels the earlier animation and cleanup.
        resetShake(view)
        if (!anchored) {
            clearLayerAndCallbacks(view)
            // An ancestor is used only when it is a different view with a nonzero size. Otherwise
            // nothing is saved and no ancestor layer is set.
            if (layerRoot != null && layerRoot !== view && layerRoot.width > 0 && layerRoot.height > 0) {
                savedLayerViews[view] = layerRoot
                layerRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        }
        // This reads the token resetShake just stored, which is always at least 1.
        val token: Int = (shakeCounts[view] ?: 0)
        setShakePausedRecursive(view, true)
        // The view gets no layer of its own when an ancestor is given or when the frame clips its
        // content to its radius. A ShakeSnapshotView switches to its snapshot mode instead.
        val hasClipFrame: Boolean =
            view is FocusOutlineFrame && view.clipContentToRadius
        if (view is ShakeSnapshotView) {
            view.setShakeSnapshot(true)
        } else if (layerRoot == null && !hasClipFrame) {
            // An AppCardView gets a hardware layer only when its getShakeUsesLayer returns true.
            if (view !is AppCardView || view.getShakeUsesLayer()) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        }
        // The amplitude is 10 pixels horizontally and 8 pixels vertically.
        val amplitude: Float = if (horizontal) 10f else 8f
        animateShake(view, horizontal, -amplitude, amplitude, 4, token)
    }

    /**
     * Vertical shake with no ancestor layer.
     */
    fun shake(view: View) {
        startShake(view, false, null)
    }

    fun shakeVertical(view: View) {
        startShake(view, false, null)
    }

    /**
     * A short scale bump in place that returns to the view's current scale.
     */
    fun pulse(view: View) {
        val scale = view.scaleX
        view.animate().scaleX(scale * 1.04f).scaleY(scale * 1.04f).setDuration(90)
            .withEndAction { view.animate().scaleX(scale).scaleY(scale).setDuration(90).start() }.start()
    }

    /**
     * Keeps focus on the view and swallows the move.
     */
    fun requestFocusOn(view: View) {
        view.requestFocus()
    }

    /**
     * Bumping the token makes in-flight end actions and cleanups bail out. savedLayerViews is left
     * untouched so that startShake can still detect the anchored case.
     */
    private fun resetShake(view: View) {
        val token: Int = (shakeCounts[view] ?: 0) + 1
        shakeCounts[view] = token
        pendingRunnables.remove(view)?.let { runnable ->
            view.removeCallbacks(runnable)
        }
        view.animate().cancel()
        view.translationX = 0f
        view.translationY = 0f
        view.clearAnimation()
        if (view.layerType != View.LAYER_TYPE_NONE) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        setShakePausedRecursive(view, false)
        (view as? ShakeSnapshotView)?.setShakeSnapshot(false)
    }

    /**
     * Besides resetting the view, this also drops the saved ancestor and turns off its layer.
     */
    fun stopShake(view: View) {
        resetShake(view)
        clearLayerAndCallbacks(view)
    }

    /**
     * A two-color top-to-bottom gradient with a 2-pixel stroke and fixed ARGB colors.
     */
    fun createBorderDrawable(cornerRadius: Float): GradientDrawable {
        val drawable: GradientDrawable =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(-15981492, -16378834))
        drawable.cornerRadius = cornerRadius
        drawable.setStroke(2, 944671718)
        return drawable
    }

    /**
     * A three-stop vertical gradient with dithering on to reduce visible banding.
     */
    fun createDitheredGradient(): GradientDrawable {
        val drawable: GradientDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(-16710633, -16504745, -16035429)
            )
        drawable.setDither(true)
        return drawable
    }

    /**
     * The stroke is applied only when strokeWidth is above 0; otherwise strokeColor is ignored.
     */
    fun createSolidDrawable(
        color: Int,
        cornerRadius: Float,
        strokeColor: Int = 0,
        strokeWidth: Int = 0
    ): GradientDrawable {
        val drawable: GradientDrawable = GradientDrawable()
        drawable.setShape(GradientDrawable.RECTANGLE)
        drawable.setColor(color)
        drawable.cornerRadius = cornerRadius
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor)
        }
        return drawable
    }

    fun styleTextView(
        view: TextView,
        textSize: Float,
        color: Int = Color.WHITE,
        bold: Boolean = false,
        maxLines: Int = 1,
        shadow: Boolean = false
    ): TextView {
        // textSize is taken as raw pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        view.setTextColor(color)
        view.setIncludeFontPadding(false)
        val typeface: Typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.create("sans-serif", Typeface.NORMAL)
        view.setTypeface(typeface)
        // Adds the anti-alias and subpixel flags while keeping the paint's existing flags.
        view.getPaint().setFlags(view.getPaint().getFlags() or (Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG))
        if (shadow) {
            view.setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        view.setMaxLines(maxLines)
        // A maxLines of 1 also enables single-line mode, while END ellipsizing applies for any
        // line count.
        if (maxLines == 1) {
            view.setSingleLine(true)
            view.setHorizontallyScrolling(false)
        }
        view.setEllipsize(TextUtils.TruncateAt.END)
        return view
    }
}
