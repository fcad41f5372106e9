/*
 * Shows a borderless, full-screen dialog with a vertical list of action buttons in a white panel
 * beside an anchor view, and a small arrow pointing back at that anchor. onCreate builds the panel
 * and arrow inside a fixed 1920×1080 frame, which is hosted in a TvScreenScaler. Both views stay
 * hidden until onStart posts layoutPanel. layoutPanel maps the anchor's screen position into that
 * frame's design coordinates and places the panel on the anchor's right, or on its left if it
 * would not fit. Back, Menu, an outside tap or choosing an action all dismiss the dialog, and the
 * dismiss listener then calls focusRestorer.
 */
package com.sydavex.appstore.ui.mine

import app.apk.ApkCacheDirectory
import viewclip.ViewClipHelper

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.focus.FocusOutlineFrame

import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * focusRestorer is called from the dismiss listener, so it runs after every dismissal, whatever
 * the cause.
 */
class AnchoredActionDialog(
    context: Context,
    private val anchor: View,
    private val actions: List<ManageAction>,
    private val focusRestorer: () -> Unit
) : Dialog(context, ApkCacheDirectory.dialogTheme) {

    /**
     * Each entry becomes one button labelled with title; action is only run after the dialog has
     * been dismissed.
     */
    data class ManageAction(val title: String, val action: () -> Unit)

    /**
     * These three are created in onCreate, so layoutPanel must not run before it; onStart posting
     * layoutPanel ensures this.
     */
    private lateinit var scaler: TvScreenScaler
    private lateinit var panel: LinearLayout
    private lateinit var arrowView: ArrowView

    // Anchor position and size captured at construction; the size is the fallback
    // used by layoutPanel while the anchor has not been laid out.
    private val anchorLocation = IntArray(2).also { anchor.getLocationOnScreen(it) }
    private val anchorWidth = anchor.width
    private val anchorHeight = anchor.height

    private fun layoutPanel() {
        val isLargeScreen = TvScreenScaler.isLargeScreen(context)
        // Smaller panel and arrow on large screens
        val panelWidthPx  = if (isLargeScreen) 200 else 256
        val arrowWidthPx  = if (isLargeScreen) 7   else 14
        val arrowHeightPx = if (isLargeScreen) 20  else 30

        val panelHeight = computePanelHeight()
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val scalerLocation = IntArray(2)
        scaler.getLocationOnScreen(scalerLocation)
        // The Elvis chain belongs to the else branch, so the display width is used only when the
        // window or its decor view is null.
        val hostWidth = if (scaler.width > 0) scaler.width else window?.decorView?.width ?: context.resources.displayMetrics.widthPixels
        val hostHeight = if (scaler.height > 0) scaler.height else window?.decorView?.height ?: context.resources.displayMetrics.heightPixels
        // Map screen coordinates into the scaler's centred design space.
        val designWidth  = TvScreenScaler.calculateDesignWidth(hostWidth, hostHeight)
        val contentScale = TvScreenScaler.calculateScale(hostWidth, hostHeight)
        val scaledDesignWidth  = designWidth * contentScale
        val scaledDesignHeight = TvScreenScaler.BASE_HEIGHT * contentScale
        val offsetX = (hostWidth  - scaledDesignWidth)  / 2f
        val offsetY = (hostHeight - scaledDesignHeight) / 2f
        // Screen position minus the scaler's origin and centring offset, divided by the scale. If
        // the host were 3840 wide with a scale of 2 and a design width of 1920, the offset is 0
        // and an anchor at screen x 1000 maps to design x 500.
        val anchorX = (anchorLocation[0] - scalerLocation[0] - offsetX) / contentScale
        val anchorY = (anchorLocation[1] - scalerLocation[1] - offsetY) / contentScale
        // Fall back to the size captured at construction while the anchor has no size.
        // On small screens follow the anchor's focus scale once it is focused or mostly focused;
        // on large screens the scale is always 1.
        val originalAnchorWidth  = if (anchor.width  > 0) anchor.width  else anchorWidth
        val originalAnchorHeight = if (anchor.height > 0) anchor.height else anchorHeight
        val focusFrame = anchor as? FocusOutlineFrame
        val scaleFactor = when {
            isLargeScreen -> 1f
            anchor.isFocused || (focusFrame != null && focusFrame.focusProgress > 0.5f)
                -> focusFrame?.animateScale ?: 1f
            else -> 1f
        }
        val scaledAnchorWidth  = originalAnchorWidth  * scaleFactor
        val scaledAnchorHeight = originalAnchorHeight * scaleFactor

        // Half of the anchor's focus growth, so the arrow clears the scaled anchor.
        val focusShift = if (isLargeScreen) 0f else originalAnchorWidth * (scaleFactor - 1f) / 2f
        val anchorGap  = if (isLargeScreen) 1f else focusShift + 10f
        // Prefer the right side of the anchor; use the left side when the panel would not fit.
        val rightArrowX = anchorX + scaledAnchorWidth + anchorGap
        // The 2-px overlaps tuck the arrow's base under the panel edge, and the extra 24 is the
        // right-hand margin. Example: anchorX 1500, scaled width 300, gap 35 gives 1835 + 12 + 256
        // + 24 = 2127, which exceeds 1920, so the panel goes left: arrowX 1465, panelX 1197.
        val panelRightX = rightArrowX + arrowWidthPx.toFloat() - 2f + panelWidthPx + 24f
        val placeRight = panelRightX <= designWidth.toFloat()
        val arrowX = if (placeRight) rightArrowX else anchorX - anchorGap
        val panelX = if (placeRight) arrowX + arrowWidthPx.toFloat() - 2f else arrowX - arrowWidthPx.toFloat() - panelWidthPx + 2f
        val anchorCenterY = anchorY + scaledAnchorHeight / 2f
        val rawPanelY     = anchorCenterY - panelHeight / 2f
        // Keeps a 24-px margin above and below inside the 1080-high frame. coerceIn throws if
        // panelHeight exceeds 1032, which happens from 14 actions upward (40 + 868 + 156 = 1064).
        val panelY        = rawPanelY.coerceIn(24f, (1056 - panelHeight).toFloat())

        panel.x = panelX
        panel.y = panelY
        // An arrow placed right of the anchor must point left, back toward it.
        arrowView.setPointingLeft(placeRight)
        arrowView.x = if (placeRight) arrowX else arrowX - arrowWidthPx.toFloat()
        // Centres the arrow on the anchor but keeps it 14 px inside the panel's top and bottom.
        // Example: anchorCenterY 60 and panelHeight 250 give panelY 24, so the arrow's y becomes
        // 38 instead of 45. The range is empty with no actions (40 < 30 + 28), so coerceIn then
        // throws.
        arrowView.y = (anchorCenterY - arrowHeightPx / 2f).coerceIn(panelY + 14f, panelY + panelHeight - arrowHeightPx - 14f)
        arrowView.visibility = View.VISIBLE
        panel.visibility = View.VISIBLE
        // Puts D-pad focus on the first button; with no actions there is no child and nothing is
        // focused.
        panel.getChildAt(0)?.requestFocus()
    }

    // Compute panel height in original (pre-scaler) pixel units.
    // Independent of panel variable so it is safe to call from layoutPanel().
    private fun computePanelHeight(): Int {
        val panelPad         = 20 * 2
        val actionButtonHeight = 62
        val actionTopSpacing = 12
        // These numbers must match the padding, button height and top margin set in onCreate.
        // Example: 3 actions give 40 + 186 + 24 = 250, and 0 actions give 40.
        return panelPad + actionButtonHeight * actions.size + actionTopSpacing * (actions.size - 1).coerceAtLeast(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(0)
            // Prevent system from dimming behind the dialog
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Lays the window out over the whole screen, so its coordinates match the on-screen
            // positions layoutPanel reads.
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            // Allow content to extend into the display cutout area
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Explicitly disable dim and window animations
            attributes = attributes.apply {
                dimAmount = 0f
                windowAnimations = 0
            }
            // Hides both system bars; only the newer branch adds sticky immersive mode.
            decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }

        // Full-screen frame at 1920×1080 design resolution, wrapped in a TvScreenScaler,
        // so the panel and arrow positioned in layoutPanel share the scaler's coordinate grid.
        // Tapping outside the panel dismisses the dialog.
        val rootFrame = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            clipChildren = false
            clipToPadding = false
            // The frame covers the whole screen, so any tap that no child consumes lands here.
            isClickable = true
            setOnClickListener { dismiss() }
        }

        // Smaller panel and arrow on large screens
        val isLargeScreen = TvScreenScaler.isLargeScreen(context)
        val panelWidthPx  = if (isLargeScreen) 200 else 256
        val panelPadding  = 20
        val arrowWidthPx  = if (isLargeScreen)   7 else 14
        val arrowHeightPx = if (isLargeScreen)  20 else 30

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(panelPadding, panelPadding, panelPadding, panelPadding)
            // A clickable panel consumes taps on its own background, so they do not reach the
            // frame's dismiss listener.
            isClickable = true
            // Hidden until layoutPanel gives it a position, so it never appears at the frame's
            // origin first.
            visibility = View.INVISIBLE
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 24f
            }
            ViewClipHelper.setElevation(this, 28f)
        }
        actions.forEachIndexed { index, action ->
            panel.addView(TextView(context).apply {
                text = action.title
                // Pixel sizes here are design pixels; the scaler handles conversion to the real
                // screen.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                setTypeface(Typeface.DEFAULT_BOLD)
                paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
                gravity = Gravity.CENTER
                setPadding(0, 2, 0, 0)
                isFocusable = true
                // In touch mode a tap clicks the button straight away instead of first focusing
                // it.
                isFocusableInTouchMode = false
                setSingleLine(true)
                // State lists take the first matching entry, and an empty state array matches
                // everything, so the focused entry must come first.
                setTextColor(
                    ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                        intArrayOf(Color.WHITE, Color.parseColor("#182436"))
                    )
                )
                background = StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(Color.rgb(28, 118, 246), Color.rgb(56, 182, 255))
                        ).apply { cornerRadius = 16f }
                    )
                    // Default state, listed last for the same first-match reason.
                    addState(intArrayOf(), GradientDrawable().apply {
                        setColor(Color.parseColor("#F0F2F7"))
                        cornerRadius = 16f
                    })
                }
                // Run the action after the dialog has been dismissed
                setOnClickListener {
                    dismiss()
                    // Posting defers the action until the current click handling, including the
                    // dismissal, has returned.
                    Handler(Looper.getMainLooper()).post { action.action.invoke() }
                }
                // 62 and 12 are also hard-coded in computePanelHeight and must be kept in sync.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    62
                ).apply { if (index > 0) topMargin = 12 }
            })
        }
        arrowView = ArrowView(context).apply {
            ViewClipHelper.setElevation(this, 29f)
            visibility = View.INVISIBLE
        }

        rootFrame.addView(arrowView, FrameLayout.LayoutParams(arrowWidthPx, arrowHeightPx))
        val panelHeight = computePanelHeight()
        rootFrame.addView(panel, FrameLayout.LayoutParams(panelWidthPx, panelHeight))

        scaler = TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
            // layoutPanel places the panel and arrow in this fixed 1920×1080 space, but it tests
            // fit against the calculated designWidth, not this constant.
            addView(rootFrame, ViewGroup.LayoutParams(
                TV_DESIGN_WIDTH,
                TvScreenScaler.BASE_HEIGHT
            ))
        }
        setContentView(scaler)

        // Only the key-down event is consumed; the matching key-up and all other keys, including
        // D-pad moves, pass through.
        setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                && event.action == KeyEvent.ACTION_DOWN
            ) {
                dismiss()
                true
            } else {
                false
            }
        }
        // Dismissing from a button, a key or an outside tap all end here.
        setOnDismissListener { focusRestorer.invoke() }
    }

    override fun onStart() {
        super.onStart()
        // A full-screen window lets the scaler and its frame cover the whole display.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Position the panel once the window has been laid out
        window?.decorView?.post { layoutPanel() }
    }

    override fun show() {
        // Show without window animations
        window?.apply {
            // Animations are cleared both before the window is shown and again afterwards.
            setWindowAnimations(0)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        super.show()
        window?.setWindowAnimations(0)
    }

    /**
     * Draws a white isosceles triangle filling the view, with its base on one edge and a rounded
     * apex at the vertical middle of the other.
     */
    private class ArrowView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        private val path = Path()
        private val arcBounds = RectF()
        private var pointingLeft = true

        fun setPointingLeft(left: Boolean) {
            pointingLeft = left
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            path.reset()
            val w = width.toFloat()
            val h = height.toFloat()
            val tipRadius = 5.5f.coerceAtMost(w / 2f) // radius of the rounded tip

            // The tip circle's centre lies tipRadius in from the apex side; flatX is its
            // horizontal distance from the base, and distToTop is its distance to the base corner.
            val flatX = w - tipRadius
            val tipY = h / 2f
            val distToTop = hypot(flatX.toDouble(), tipY.toDouble()).toFloat()

            // Too small for a rounded tip: draw a plain triangle
            if (distToTop <= tipRadius) {
                path.moveTo(if (pointingLeft) w else 0f, 0f)
                path.lineTo(if (pointingLeft) 0f else w, tipY)
                path.lineTo(if (pointingLeft) w else 0f, h)
                path.close()
                canvas.drawPath(path, paint)
                return
            }

            // The tangent from the base corner meets the circle alpha degrees beyond the corner's
            // direction. Example: w 14, h 30 gives r 5.5, flatX 8.5, distance ≈ 17.24, angleTop ≈
            // 60.5°, alpha ≈ 71.4°, tangent ≈ 131.9° and sweep ≈ 96°.
            val angleTopDeg = Math.toDegrees(atan2(tipY.toDouble(), flatX.toDouble())).toFloat()
            val alpha = Math.toDegrees(acos((tipRadius / distToTop).toDouble())).toFloat()
            val tangentDeg = angleTopDeg + alpha
            val sweepDeg = (180f - tangentDeg) * 2f

            if (pointingLeft) {
                // The upper tangent point on a circle centred at (tipRadius, tipY). The negative
                // sweep runs counter-clockwise around the left side to the mirrored lower tangent
                // point.
                val startAngle = -angleTopDeg - alpha
                val rad = Math.toRadians(startAngle.toDouble())
                val startX = cos(rad).toFloat() * tipRadius + tipRadius
                val startY = sin(rad).toFloat() * tipRadius + tipY
                arcBounds.set(0f, tipY - tipRadius, 2f * tipRadius, tipY + tipRadius)
                path.moveTo(w, 0f)
                path.lineTo(startX, startY)
                path.arcTo(arcBounds, startAngle, -sweepDeg, false)
                path.lineTo(w, h)
                path.close()
            } else {
                // The mirror image: a circle centred at (flatX, tipY), starting at its upper
                // tangent point and sweeping clockwise around the right side.
                val startAngle = tangentDeg - 180f
                val rad = Math.toRadians(startAngle.toDouble())
                val startX = flatX + cos(rad).toFloat() * tipRadius
                val startY = sin(rad).toFloat() * tipRadius + tipY
                arcBounds.set(w - 2f * tipRadius, tipY - tipRadius, w, tipY + tipRadius)
                path.moveTo(0f, 0f)
                path.lineTo(startX, startY)
                path.arcTo(arcBounds, startAngle, sweepDeg, false)
                path.lineTo(0f, h)
                path.close()
            }

            canvas.drawPath(path, paint)
        }
    }

    companion object {
        private const val TV_DESIGN_WIDTH = 1920
    }
}
