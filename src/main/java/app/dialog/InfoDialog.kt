/*
 * Builds a modal that shows a title, scrollable body text and one close button, all laid out on a
 * fixed 1920 by 1080 stage inside TvScreenScaler. onCreate builds the view tree and assigns the
 * lateinit fields, so it must run before dispatchKeyEvent or the focus callbacks touch them.
 * Dialog.show runs onCreate on first show, which is why showSafely can use closeBtn right after
 * show. dispatchKeyEvent handles remote keys: up and down scroll the text, confirm and back keys
 * close, and left and right trigger ViewShaker.shake on the button. Every close path goes through
 * dismissSafely, and onDismiss fires from the dismiss listener.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.apk.ApkCacheDirectory
import app.apk.ApkStrings
import app.ui.style.ViewShaker
import com.sydavex.appstore.ui.TvScreenScaler
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import viewclip.ViewClipHelper

class InfoDialog(
    context: Context,
    private val title: String,
    private val contentText: String,
    private val onDismiss: (() -> Unit)?
) : Dialog(context, ApkCacheDirectory.dialogTheme) {

    /**
     * The only focusable view in the dialog, so it receives focus on show and reflects focus
     * state.
     */
    private lateinit var closeBtn: FocusOutlineFrame
    /**
     * Not focusable, so it only moves through touch or the scroll calls in dispatchKeyEvent.
     */
    private lateinit var documentScroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to be requested before setContentView, which happens later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(0)
            // Window dimming is turned off because the full-size backdrop view below does the
            // darkening itself.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            attributes = attributes.apply {
                dimAmount = 0f
                windowAnimations = 0
            }
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        val root = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            isClickable = false
        }

        // A backdrop that fills the root and closes the dialog on tap. The card is clickable, so
        // taps on the card are consumed there and never reach this view.
        root.addView(View(context).apply {
            setBackgroundColor(0xE6020A1A.toInt())
            isClickable = true
            setOnClickListener { dismissSafely() }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 44, 64, 44)
            background = ViewShaker.createBorderDrawable(24f)
            isClickable = true
        }

        val titleView = TextView(context).apply {
            ViewShaker.styleTextView(this, 36f, Color.WHITE, true)
            gravity = Gravity.CENTER
            text = title
        }
        val divider = View(context).apply {
            setBackgroundColor(0x26FFFFFF)
        }
        val contentView = TextView(context).apply {
            // Unlimited lines and no ellipsize let the full text wrap, so long content scrolls
            // instead of being cut off.
            ViewShaker.styleTextView(this, 28f, 0xCCFFFFFF.toInt(), maxLines = Int.MAX_VALUE)
            ellipsize = null
            setLineSpacing(12f, 1.25f)
            text = contentText
        }

        documentScroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = true
            isFillViewport = true
            isFocusable = false
            isFocusableInTouchMode = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            ViewClipHelper.setHasTransientState(this, true)
            // Stops ancestors from intercepting the drag. It returns false so the ScrollView still
            // handles the event itself, and it calls performClick when the gesture ends.
            setOnTouchListener { v, event ->
                v.parent?.requestDisallowInterceptTouchEvent(true)
                if (event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) {
                    v.performClick()
                }
                false
            }
            // Wrap-content height lets the text grow taller than the viewport so there is
            // something to scroll.
            addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }

        closeBtn = FocusOutlineFrame(context).apply {
            cornerRadiusPx = 14f
            animateScale = 1.06f
            normalBgColor = 0x24FFFFFF
            focusBgColor = 0xFFFDFDFD.toInt()
            focusBorderColor = Color.WHITE
            focusBorderWidth = 3f
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            // Blocks descendants so the inner label never takes focus, which keeps focus on the
            // frame.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val closeText = TextView(context).apply {
            ViewShaker.styleTextView(this, 30f, Color.WHITE, true)
            gravity = Gravity.CENTER
            text = context.getString(ApkStrings.alertClose)
        }
        // The label turns dark while the button is focused, over the light focus background, and
        // white otherwise. The animation callback blends between the two colors by fraction.
        closeBtn.onFocusVisual = { focused -> closeText.setTextColor(if (focused) 0xFF101010.toInt() else Color.WHITE) }
        closeBtn.onFocusAnimationUpdate = { fraction ->
            closeText.setTextColor(FocusOutlineFrame.blendColors(Color.WHITE, 0xFF101010.toInt(), fraction))
        }
        closeBtn.addView(closeText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        closeBtn.setOnClickListener { dismissSafely() }

        card.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20 })
        card.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { bottomMargin = 24 })
        // Zero height with weight 1 gives the scroll view whatever is left of the card's 800
        // height after the title, divider, button and margins.
        card.addView(documentScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { bottomMargin = 24 })
        card.addView(closeBtn, LinearLayout.LayoutParams(240, 76).apply { gravity = Gravity.CENTER_HORIZONTAL })

        root.addView(card, FrameLayout.LayoutParams(1400, 800, Gravity.CENTER))

        val stage = TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        // Root gets a fixed 1920 by 1080 size, so every pixel size above belongs to that frame,
        // with the 1400 by 800 card centered in it.
        stage.addView(root, ViewGroup.LayoutParams(1920, 1080))
        setContentView(stage)

        setOnDismissListener { onDismiss?.invoke() }
        // Focus is requested both when the dialog shows and in a posted task, so it lands on the
        // button whichever of the two runs last.
        setOnShowListener {
            closeBtn.requestFocus()
        }
        closeBtn.post {
            closeBtn.requestFocus()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here. Key-up and other actions go to the default
        // handling.
        if (event.action == KeyEvent.ACTION_DOWN) {
            return when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER -> {
                    dismissSafely()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Each up or down press scrolls 220 pixels. Page keys scroll a whole page.
                    documentScroll.smoothScrollBy(0, -220)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    documentScroll.smoothScrollBy(0, 220)
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    dismissSafely()
                    true
                }
                // There is no other focus target sideways, so left and right are consumed and only
                // shake the button.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    ViewShaker.shake(closeBtn)
                    true
                }
                KeyEvent.KEYCODE_PAGE_UP -> {
                    documentScroll.pageScroll(View.FOCUS_UP)
                    true
                }
                KeyEvent.KEYCODE_PAGE_DOWN -> {
                    documentScroll.pageScroll(View.FOCUS_DOWN)
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The isShowing check turns repeat calls into no-ops. runCatching swallows any exception
     * thrown by dismiss.
     */
    fun dismissSafely() {
        if (isShowing) {
            runCatching { dismiss() }
        }
    }

    fun showSafely() {
        // The dialog's context wraps the one it was given in a theme, so the Activity is looked
        // up through the wrappers.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstNotNullOfOrNull { it as? Activity }
        // Skips showing when an Activity context is finishing or destroyed. A context that is not
        // an Activity skips this check.
        if (activity?.isFinishing == true || activity?.isDestroyed == true) return
        show()
        // Posted so that focus is requested after show has attached and laid out the views.
        closeBtn.post { focusCloseDeferred() }
    }

    private fun focusCloseDeferred() {
        closeBtn.requestFocus()
    }
}
