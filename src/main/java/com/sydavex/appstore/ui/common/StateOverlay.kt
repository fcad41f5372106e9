/*
 * Shows one of four states over its host: hidden, a loading spinner, an error with a retry button,
 * or an empty message. Each show method and hide sets mode, its own visibility and the visibility
 * of its children, and first cancels any delayed loading runnable. Because of that, a later state
 * always wins over a loading display that has not appeared yet. In error mode, the retry button's
 * key listener keeps D-pad focus on the button, and its click calls onRetry.
 */
package com.sydavex.appstore.ui.common

import res.Images
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 通用的"加载 / 加载失败 / 空结果"状态层。
 *
 * - 加载 spinner 用框架自带的 [ProgressBar]。
 * - error 模式下显示"重新加载"按钮（[FocusOutlineFrame]），遥控 OK 触发 [onRetry]。
 *
 * 错误按钮上的按键约定：
 *     - LEFT  => [onOverstepLeft]：返回 `true` 表示宿主已处理，
 *       否则按钮自己做 [ViewShaker.shakeWithLayer] 回弹。
 *     - UP/DOWN => [ViewShaker.shake] 轻抖一下。
 *     - RIGHT   => [ViewShaker.shakeWithLayer] 回弹。
 */
class StateOverlay(context: Context) : FrameLayout(context) {

    enum class Mode { HIDDEN, LOADING, ERROR, EMPTY }

    private val icon = ImageView(context)
    private val messageView = TextView(context)

    private val actionRow = LinearLayout(context)

    private val retryButton = FocusOutlineFrame(context)
    private val retryLabel = TextView(context)

    private val progressBar = ProgressBar(context)

    /**
     * isError, isErrorFocused and requestRetryFocus read this field, so each show method must set
     * it together with the visibility changes.
     */
    private var mode: Mode = Mode.HIDDEN
    /**
     * This holds the runnable posted by showLoadingDelayed until it runs. It is kept only so that
     * cancelPending can remove it.
     */
    private var pendingShow: Runnable? = null
    var onRetry: (() -> Unit)? = null

    /**
     * 由宿主注入的左越界回调。返回 true 表示已消费（例如把焦点移走）；
     * 返回 false 或未设置时，overlay 自己用 [ViewShaker.shakeWithLayer] 做回弹。
     */
    var onOverstepLeft: (() -> Boolean)? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The overlay starts GONE, so it takes no space or input until a show method runs.
        visibility = GONE
        isClickable = false

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        icon.apply {
            visibility = GONE
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        progressBar.apply {
            isIndeterminate = true
        }

        ViewShaker.styleTextView(
            messageView,
            textSize = 30f,
            color = Color.WHITE,
            maxLines = 1
        )
        messageView.apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
        }

        actionRow.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            visibility = GONE
        }

        retryButton.apply {
            // All sizes here and in the layout params below are raw pixels, not dp.
            cornerRadiusPx = 16f
            animateScale = 1.05f
            normalBgColor = 0x24FFFFFF
            focusBgColor = Color.WHITE
            focusBorderColor = Color.WHITE
            focusBorderWidth = 4f
            focusBorderInset = true
            isFocusableInTouchMode = true
        }
        ViewShaker.styleTextView(retryLabel, 28f, Color.WHITE, true)
        retryLabel.text = "重新加载"
        retryLabel.setSingleLine(true)
        retryLabel.gravity = Gravity.CENTER
        retryLabel.includeFontPadding = true
        retryButton.addView(
            retryLabel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        // Focused means the button has a white background, so the label turns dark to stay
        // readable.
        retryButton.onFocusVisual = { focused ->
            retryLabel.setTextColor(if (focused) 0xFF111827.toInt() else Color.WHITE)
        }
        // This passes the focus animation progress p to argbBlend with white and the dark label
        // color, so the text color changes along with the background.
        retryButton.onFocusAnimationUpdate = { p ->
            retryLabel.setTextColor(FocusOutlineFrame.blendColors(Color.WHITE, 0xFF111827.toInt(), p))
        }
        // The listener below returns false for OK and Center, so those keys still reach this click
        // handler.
        retryButton.setOnClickListener { onRetry?.invoke() }
        // 方向键响应：
        //   - LEFT：先试 onOverstepLeft，未处理再自己做回弹；
        //   - RIGHT：回弹；UP/DOWN：轻抖一下；
        //   - 其它键（OK/Center 等）：不拦截，交给点击触发 retry。
        retryButton.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val handled = onOverstepLeft?.invoke() ?: false
                    // Left, right, up and down all return true, so the default focus search never
                    // moves focus off the button. Only a host that returns true from
                    // onOverstepLeft can move it away.
                    if (handled) true else {
                        ViewShaker.shakeWithLayer(v)
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { ViewShaker.shakeWithLayer(v); true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { ViewShaker.shake(v); true }
                else -> false
            }
        }
        actionRow.addView(retryButton, LinearLayout.LayoutParams(240, 72))

        column.addView(icon, LinearLayout.LayoutParams(650, 318).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = 40
        })
        column.addView(progressBar, LinearLayout.LayoutParams(72, 72).apply {
            bottomMargin = 20
        })
        column.addView(messageView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 32 })
        column.addView(actionRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        addView(column, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    fun showLoadingDelayed(text: String = "正在加载…", delayMs: Long = 500L) {
        cancelPending()
        // With a delay of zero or less, the spinner shows at once. For example, showLoadingDelayed
        // followed by showError 200 ms later removes the runnable, so the spinner never appears.
        if (delayMs <= 0L) { showLoading(text); return }
        pendingShow = Runnable {
            // The field is cleared before showing, so a later cancelPending finds nothing left to
            // remove.
            pendingShow = null
            showLoading(text)
        }
        postDelayed(pendingShow, delayMs)
    }

    private fun showLoading(text: String) {
        mode = Mode.LOADING
        visibility = VISIBLE
        progressBar.visibility = VISIBLE
        icon.visibility = GONE
        actionRow.visibility = GONE
        messageView.text = text
        // A clickable overlay consumes touches instead of letting them reach views underneath
        // while loading is shown.
        isClickable = true
        isFocusable = false
    }

    fun showError(message: String, showErrorIcon: Boolean, focusRetry: Boolean) {
        cancelPending()
        mode = Mode.ERROR
        visibility = VISIBLE
        progressBar.visibility = GONE
        if (showErrorIcon) {
            // The image is only set when the icon is requested, so an earlier icon is simply
            // hidden otherwise.
            icon.setImageResource(Images.errorIllustration)
            icon.visibility = VISIBLE
        } else {
            icon.visibility = GONE
        }
        messageView.text = message
        actionRow.visibility = VISIBLE
        retryButton.visibility = VISIBLE
        isClickable = true
        // The focus request is posted so it runs after the newly visible button has been laid out.
        if (focusRetry) retryButton.post { retryButton.requestFocus() }
    }

    fun showEmpty(message: String) {
        cancelPending()
        mode = Mode.EMPTY
        visibility = VISIBLE
        progressBar.visibility = GONE
        icon.visibility = GONE
        actionRow.visibility = GONE
        messageView.text = message
        // Empty mode clears clickable, so touches pass through to views underneath.
        isClickable = false
        isFocusable = false
    }

    fun hide() {
        cancelPending()
        mode = Mode.HIDDEN
        visibility = GONE
        // isFocusable is left as it was, and children keep their last visibility until the next
        // show call resets them.
        isClickable = false
    }

    fun isError(): Boolean = mode == Mode.ERROR
    /**
     * This is true only while the error state is shown and the retry button itself holds focus.
     */
    fun isErrorFocused(): Boolean = mode == Mode.ERROR && retryButton.isFocused

    /**
     * 把焦点送到"重新加载"按钮上。
     * - overlay 未处于 ERROR 模式或按钮行不可见时返回 false；
     * - 已经拥有焦点返回 true；
     * - 同步 requestFocus 失败时再 post 一次，并返回 true。
     */
    fun requestRetryFocus(): Boolean {
        if (mode != Mode.ERROR || actionRow.visibility != View.VISIBLE) return false
        if (retryButton.isFocused) return true
        if (retryButton.requestFocus()) return true
        // The posted retry result is not awaited, so true here means a request was scheduled, not
        // that focus moved.
        retryButton.post { retryButton.requestFocus() }
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This removes a delayed loading runnable, so it cannot run after the view leaves the
        // window.
        cancelPending()
    }

    private fun cancelPending() {
        pendingShow?.let { removeCallbacks(it) }
        pendingShow = null
    }

}
