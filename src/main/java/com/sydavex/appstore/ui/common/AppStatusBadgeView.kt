/*
 * Draws a rounded, gradient-filled status badge with a centred bold label, sized from the label's
 * length rather than from the parent's constraints. setStatus picks the label text and text
 * colour, then requests layout and rebuilds the fill path and gradient. updateShape runs again
 * whenever the size, corner radius, corner gravity or size mode changes, but it does nothing until
 * the view has a nonzero size. onDraw paints that path under the label, and a NONE status hides
 * the view entirely.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AppStatusBadgeView @JvmOverloads constructor(
    context: Context,
    isSmall: Boolean = false,
) : FrameLayout(context) {
    enum class Status {
        NONE,
        INSTALLED,
        UPDATE,
        DOWNLOADING,
        INSTALLING,
        RECOMMEND,
    }

    /**
     * small selects the compact metrics: 22px text, a 20px tail radius, a 40px height and narrower
     * widths in onMeasure.
     */
    private var small = isSmall

    /**
     * Radius given to the badge corner that matches cornerGravity; setting it rebuilds the path.
     */
    var cardCornerRadius = 28f
        set(value) {
            field = value
            updateShape()
        }
    /**
     * Only BOTTOM or TOP combined with END or RIGHT gets the asymmetric shape; any other
     * combination rounds all four corners with the tail radius.
     */
    var cornerGravity = Gravity.TOP or Gravity.END
        set(value) {
            field = value
            updateShape()
        }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
        isFilterBitmap = true
    }
    private val path = Path()
    private val bounds = RectF()
    private val labelView = TextView(context).apply {
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        gravity = Gravity.CENTER
    }
    /**
     * Read by updateShape to pick the gradient and by onDraw to skip painting; it changes only
     * through setStatus.
     */
    private var status = Status.NONE

    init {
        // ViewGroups skip onDraw by default, so this is needed for the badge fill to be painted.
        setWillNotDraw(false)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (small) 22f else 26f)
        labelView.paint.flags = labelView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        addView(
            labelView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        // Stays hidden until setStatus is called with a status other than NONE.
        visibility = GONE
    }

    private fun updateShape() {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before the first layout the size is zero, so the path is left untouched; onSizeChanged
        // and onLayout rebuild it once a size exists.
        if (w <= 0f || h <= 0f) return
        bounds.set(0f, 0f, w, h)
        path.reset()
        val tailRadius = if (small) 20f else 25f
        val mainRadius = cardCornerRadius
        val bottom = (cornerGravity and Gravity.BOTTOM) == Gravity.BOTTOM
        val top = (cornerGravity and Gravity.TOP) == Gravity.TOP
        val right = (cornerGravity and Gravity.END) == Gravity.END ||
            (cornerGravity and Gravity.RIGHT) == Gravity.RIGHT
        // Radii pairs run top-left, top-right, bottom-right, bottom-left. For TOP and END, the
        // top-right corner takes cardCornerRadius, the bottom-left takes the tail radius and the
        // other two stay square, so the badge follows the card's corner.
        val radii = when {
            bottom && right -> floatArrayOf(
                tailRadius, tailRadius,
                0f, 0f,
                mainRadius, mainRadius,
                0f, 0f,
            )
            top && right -> floatArrayOf(
                0f, 0f,
                mainRadius, mainRadius,
                0f, 0f,
                tailRadius, tailRadius,
            )
            else -> floatArrayOf(
                tailRadius, tailRadius,
                tailRadius, tailRadius,
                tailRadius, tailRadius,
                tailRadius, tailRadius,
            )
        }
        path.addRoundRect(bounds, radii, Path.Direction.CW)
        // Each status maps to a vertical gradient from the top edge down to h; NONE maps to 0,
        // which clears the shader.
        val (startColor, endColor) = when (status) {
            Status.DOWNLOADING -> Color.parseColor("#2563EB") to Color.parseColor("#1D4ED8")
            Status.INSTALLING -> Color.parseColor("#0D9488") to Color.parseColor("#0F766E")
            Status.RECOMMEND -> Color.parseColor("#FFE770") to Color.parseColor("#F5A623")
            Status.UPDATE -> Color.parseColor("#FFE770") to Color.parseColor("#F5A623")
            Status.INSTALLED -> Color.parseColor("#B8BDC6") to Color.parseColor("#98A0AC")
            Status.NONE -> 0 to 0
        }
        if (startColor != 0) {
            fillPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                h,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        } else {
            fillPaint.shader = null
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The label child is drawn after this in dispatchDraw, so the fill always lies beneath the
        // text.
        if (status != Status.NONE && !path.isEmpty) {
            canvas.drawPath(path, fillPaint)
        }
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The shape is rebuilt only when the bounds moved or resized, because updateShape
        // allocates a new gradient each time.
        if (changed) {
            updateShape()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Size comes only from the label length, in raw pixels, and both specs are forced to
        // EXACTLY, so the parent's constraints are ignored. Example: small with 5 characters gives
        // 90 + (5 - 3) * 20 = 130 by 40; normal with 2 characters gives 96 by 50.
        val textLength = labelView.text?.length ?: 3
        val baseWidth = if (small) {
            if (textLength <= 2) 72 else 90
        } else {
            if (textLength <= 2) 96 else 120
        }
        val extraWidth = if (textLength > 3) {
            (textLength - 3) * if (small) 20 else 24
        } else {
            0
        }
        val height = if (small) 40 else 50
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(baseWidth + extraWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShape()
    }

    fun setSmall(value: Boolean) {
        if (small == value) return
        small = value
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (small) 22f else 26f)
        requestLayout()
        // Uses the current size; the new width requested from layout arrives later through
        // onSizeChanged, which rebuilds the shape again.
        updateShape()
    }

    fun setStatus(status: Status, text: String? = null) {
        this.status = status
        // NONE returns before touching the text or shape; the old path stays, but onDraw skips it.
        if (status == Status.NONE) {
            visibility = GONE
            return
        }
        // An explicit text overrides the default label, and its length also drives the width in
        // onMeasure.
        val content = text ?: when (status) {
            Status.INSTALLED -> "已下载"
            Status.UPDATE -> "可更新"
            Status.DOWNLOADING -> "下载中"
            Status.INSTALLING -> "安装中"
            Status.RECOMMEND -> "精选"
            Status.NONE -> ""
        }
        labelView.text = content
        val amber = Color.parseColor("#78350F")
        labelView.setTextColor(
            when (status) {
                Status.DOWNLOADING, Status.INSTALLING -> Color.WHITE
                // INSTALLED uses white with 0xCC alpha over its grey gradient.
                Status.INSTALLED -> 0xCCFFFFFF.toInt()
                Status.RECOMMEND, Status.UPDATE -> amber
                Status.NONE -> Color.WHITE
            }
        )
        requestLayout()
        updateShape()
        visibility = VISIBLE
    }
}
