/*
 * Shows single-line text that scrolls in a continuous loop while a host view holds focus, and
 * otherwise draws itself truncated with "...". attachHost registers a global focus listener on the
 * host's tree, and updateFocus turns focus gains and losses into startMarquee and stopMarquee.
 * Once the view has width, startScrolling measures the text and, only when it overflows, starts a
 * Choreographer frame loop. In that loop doFrame advances scrollOffset and onDraw paints two
 * copies of the text. resetMarquee clears all scrolling state and runs before every start, stop
 * and detach.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

open class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextView(context, attrs, defStyleAttr), Choreographer.FrameCallback {
    /**
     * Choreographer.getInstance returns the instance for the calling thread, so the view must be
     * built on a looper thread such as the UI thread.
     */
    private val choreographer = Choreographer.getInstance()
    /**
     * Posted again and again until the view is attached and has usable width.
     */
    private val restartRunnable = Runnable { startScrolling() }
    /**
     * Fires for any focus move in the host's tree; updateFocus ignores moves that do not change
     * the host's own focus state.
     */
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> updateFocus() }

    private var anchorView: View? = null
    private var marqueeEnabled = false
    private var scrolling = false
    /**
     * Last focus state seen for the host, so repeated callbacks do not restart the marquee.
     */
    private var focused = false
    /**
     * Snapshot taken when scrolling starts; scrolling frames draw this rather than the live text.
     */
    private var currentText = ""

    private var textWidth = 0f
    /**
     * Text width plus a 72px gap; the second copy is drawn this far after the first, and
     * scrollOffset wraps at this length.
     */
    private var loopLength = 0f
    private var scrollOffset = 0f
    /**
     * Zero means there was no previous frame, so the next doFrame only records a timestamp.
     */
    private var lastFrameTime = 0L

    /**
     * Last shadow requested by callers, kept so it can be dropped while scrolling and restored by
     * resetMarquee.
     */
    private var shadowRadius = 0f
    private var shadowDx = 0f
    private var shadowDy = 0f
    private var shadowColor = 0

    /**
     * Gravity restored after each start and reset; setting it also applies it at once.
     */
    var defaultGravity = Gravity.CENTER
        set(value) {
            field = value
            gravity = value
        }

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        gravity = Gravity.CENTER
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(false)
        paint.flags = paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
    }

    private fun attachFocusListener() {
        anchorView?.viewTreeObserver?.addOnGlobalFocusChangeListener(focusListener)
    }

    private fun detachFocusListener() {
        // Removing a listener from an observer that is no longer alive throws, so a dead observer
        // is skipped.
        val observer = anchorView?.viewTreeObserver ?: return
        if (observer.isAlive) {
            observer.removeOnGlobalFocusChangeListener(focusListener)
        }
    }

    private fun startScrolling() {
        if (!marqueeEnabled || !isAttachedToWindow) return
        val availableWidth = (width - paddingLeft - paddingRight).toFloat()
        // One pixel or less means layout has not produced a size yet, so the call is retried on
        // the next message-loop pass.
        if (availableWidth <= 1f) {
            post(restartRunnable)
            return
        }
        currentText = text?.toString().orEmpty()
        textWidth = measureTextWidth(currentText)
        // Text that fits never scrolls; onDraw keeps using the ellipsized drawing.
        if (textWidth <= availableWidth) {
            ellipsize = TextUtils.TruncateAt.END
            gravity = defaultGravity
            return
        }
        val separatorGap = 72f
        // Example: a content width of 180 with text 250 wide gives a loop length of 322.
        loopLength = textWidth + separatorGap
        ellipsize = null
        gravity = defaultGravity
        setHorizontallyScrolling(false)
        // Calls the superclass directly so the saved shadow values stay intact for restoring.
        super.setShadowLayer(0f, 0f, 0f, 0)
        scrollOffset = 0f
        scrolling = true
        lastFrameTime = 0L
        // Starts the frame loop; doFrame posts itself again while scrolling continues.
        choreographer.postFrameCallback(this)
        invalidate()
    }

    private fun drawEllipsized(canvas: Canvas) {
        val source = text?.toString().orEmpty()
        val availableWidth = (width - paddingLeft - paddingRight).toFloat()
        if (source.isEmpty() || availableWidth <= 1f) {
            super.onDraw(canvas)
            return
        }
        val sourceWidth = measureTextWidth(source)
        if (sourceWidth <= availableWidth) {
            super.onDraw(canvas)
            return
        }
        // Drawn by hand rather than by TextView, so the truncation uses the same per-code-point
        // widths as measureTextWidth.
        val displayText = truncateToWidth(source, availableWidth)
        val baseline = textBaseline()
        val save = canvas.save()
        canvas.clipRect(paddingLeft, 0, width - paddingRight, height)
        val textPaint = paint
        val previousAlign = textPaint.textAlign
        val previousColor = textPaint.color
        val centered = (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
        val rightAligned =
            (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.END ||
                (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
        val displayTextWidth = measureTextWidth(displayText)
        // Example: centred text with a content width of 180 and a truncated width of 170 starts
        // 5px after the left padding.
        val startX = when {
            centered -> paddingLeft + (availableWidth - displayTextWidth) / 2f
            rightAligned -> width - paddingRight - displayTextWidth
            else -> paddingLeft.toFloat()
        }
        // The shared paint is forced to left alignment and the current text colour for this draw,
        // then restored so TextView's own drawing is unaffected.
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = currentTextColor
        canvas.drawText(displayText, startX, baseline, textPaint)
        textPaint.textAlign = previousAlign
        textPaint.color = previousColor
        canvas.restoreToCount(save)
    }

    private fun truncateToWidth(source: String, availableWidth: Float): String {
        val ellipsis = "..."
        val ellipsisWidth = paint.measureText(ellipsis)
        if (ellipsisWidth >= availableWidth) return ellipsis
        var width = 0f
        var index = 0
        var end = 0
        // Steps by code point, so surrogate pairs are never split. Example: with 10px characters,
        // a 15px ellipsis and a 100px width, 8 characters are kept, since 90 + 15 exceeds 100.
        while (index < source.length) {
            val count = Character.charCount(Character.codePointAt(source, index))
            width += paint.measureText(source, index, index + count)
            if (width + ellipsisWidth > availableWidth) break
            index += count
            end = index
        }
        // Returns the ellipsis alone when not even one character fits beside it.
        if (end <= 0) return ellipsis
        if (end >= source.length) return source
        return source.substring(0, end) + ellipsis
    }

    fun resetMarquee() {
        if (scrolling) {
            scrolling = false
            choreographer.removeFrameCallback(this)
        }
        scrollOffset = 0f
        lastFrameTime = 0L
        loopLength = 0f
        textWidth = 0f
        // A nonzero TextView scroll would shift the whole canvas, so it is cleared.
        if (scrollX != 0) {
            scrollTo(0, 0)
        }
        ellipsize = TextUtils.TruncateAt.END
        gravity = defaultGravity
        setHorizontallyScrolling(false)
        super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
        invalidate()
    }

    private fun measureTextWidth(value: String): Float {
        // Summed per code point so the widths agree with truncateToWidth.
        var width = 0f
        var index = 0
        while (index < value.length) {
            val count = Character.charCount(Character.codePointAt(value, index))
            width += paint.measureText(value, index, index + count)
            index += count
        }
        return width
    }

    fun startMarquee(sequence: CharSequence?) {
        // A null argument keeps the current text; the text is assigned only when it differs,
        // avoiding a needless relayout.
        val next = sequence ?: text ?: ""
        val nextText = next.toString()
        if (text?.toString() != nextText) {
            this.text = nextText
        }
        marqueeEnabled = true
        removeCallbacks(restartRunnable)
        // Clears any previous run before a new one begins, so start can be called repeatedly.
        resetMarquee()
        if (!isAttachedToWindow || width <= 0) {
            post(restartRunnable)
        } else {
            startScrolling()
        }
    }

    fun stopMarquee(sequence: CharSequence? = null) {
        val next = sequence ?: text ?: ""
        val nextText = next.toString()
        val sameText = text?.toString() == nextText
        // There is nothing to undo when the marquee is not enabled, not scrolling and the text is
        // unchanged.
        if (!marqueeEnabled && !scrolling && sameText) return
        marqueeEnabled = false
        removeCallbacks(restartRunnable)
        resetMarquee()
        if (!sameText) {
            text = nextText
        }
    }

    private fun updateFocus() {
        val host = anchorView ?: return
        // hasFocus is true when the host or any of its descendants holds focus.
        val currentFocused = host.hasFocus()
        if (currentFocused == focused) return
        focused = currentFocused
        if (focused) {
            startMarquee(text)
        } else {
            stopMarquee(text)
        }
    }

    private fun textBaseline(): Float {
        val metrics = paint.fontMetrics
        val contentHeight = height - paddingTop - paddingBottom
        // Centres the glyph box vertically. Example: height 50, no padding, ascent -20 and descent
        // 5 give 25 + 7.5 = 32.5.
        return paddingTop + contentHeight / 2f - (metrics.ascent + metrics.descent) / 2f
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Returning without posting again ends the frame loop; setShakePaused posts again on
        // resume.
        if (!scrolling || !marqueeEnabled || shakePaused) return
        if (lastFrameTime == 0L) {
            lastFrameTime = frameTimeNanos
            choreographer.postFrameCallback(this)
            return
        }
        // Frame gaps are clamped to 32ms, so a stall moves the text at most about 1.92px; a 16ms
        // frame moves it 0.96px at 60px per second.
        val deltaSeconds = (frameTimeNanos - lastFrameTime).coerceIn(0L, 32_000_000L) / 1_000_000_000f
        lastFrameTime = frameTimeNanos
        scrollOffset += deltaSeconds * CHASE_SPEED_PX_PER_SECOND
        if (loopLength > 0f) {
            // Keeps the offset in [0, loopLength) so the two copies repeat seamlessly.
            scrollOffset %= loopLength
            if (scrollOffset < 0f) {
                scrollOffset += loopLength
            }
        }
        invalidate()
        choreographer.postFrameCallback(this)
    }

    fun attachHost(host: View) {
        detachFocusListener()
        anchorView = host
        // Cleared so updateFocus starts the marquee at once if the new host already has focus.
        focused = false
        if (isAttachedToWindow) {
            attachFocusListener()
        }
        updateFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachFocusListener()
        updateFocus()
    }

    override fun onDetachedFromWindow() {
        detachFocusListener()
        // Stops all scrolling and pending retries; a later startMarquee, called directly or from
        // updateFocus, is needed to resume. The focus state is forgotten, so re-attaching while
        // the host holds focus starts the marquee again.
        marqueeEnabled = false
        focused = false
        removeCallbacks(restartRunnable)
        resetMarquee()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // A TextView scroll offset would shift the canvas, so it is reset to keep the manual
        // drawing anchored at paddingLeft.
        if (scrollX != 0) {
            scrollTo(0, 0)
        }
        if (!scrolling || loopLength <= 0f) {
            drawEllipsized(canvas)
            return
        }
        val rawText = currentText.ifEmpty { return super.onDraw(canvas) }
        val baseline = textBaseline()
        val firstX = paddingLeft - scrollOffset
        val save = canvas.save()
        canvas.clipRect(paddingLeft, 0, width - paddingRight, height)
        val textPaint = paint
        val previousAlign = textPaint.textAlign
        val previousColor = textPaint.color
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = currentTextColor
        canvas.drawText(rawText, firstX, baseline, textPaint)
        // The second copy trails by loopLength, so it enters as the first scrolls out.
        canvas.drawText(rawText, firstX + loopLength, baseline, textPaint)
        textPaint.textAlign = previousAlign
        textPaint.color = previousColor
        canvas.restoreToCount(save)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (scrollX != 0) {
            scrollTo(0, 0)
        }
    }

    override fun setShadowLayer(radius: Float, dx: Float, dy: Float, color: Int) {
        shadowRadius = radius
        shadowDx = dx
        shadowDy = dy
        shadowColor = color
        // While scrolling the shadow is only stored; resetMarquee applies it when scrolling ends.
        if (!scrolling) {
            super.setShadowLayer(radius, dx, dy, color)
        }
    }

    private var shakePaused = false

    fun setShakePaused(paused: Boolean) {
        if (paused == shakePaused) return
        shakePaused = paused
        if (paused) {
            choreographer.removeFrameCallback(this)
        } else if (scrolling && marqueeEnabled && isAttachedToWindow) {
            // Zeroing the timestamp keeps the paused interval from being counted as movement.
            lastFrameTime = 0L
            choreographer.postFrameCallback(this)
        }
    }

    override fun setSingleLine(singleLine: Boolean) {
        super.setSingleLine(singleLine)
        // TextView's single-line mode turns horizontal scrolling on; this turns it back off, so
        // the text is not laid out with unbounded width.
        setHorizontallyScrolling(false)
    }

    companion object {
        private const val CHASE_SPEED_PX_PER_SECOND = 60f
    }
}
