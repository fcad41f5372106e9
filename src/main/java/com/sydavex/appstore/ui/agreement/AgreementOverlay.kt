/*
 * Builds a full-screen agreement consent screen for key-driven navigation. The screen has a title,
 * an intro card with two document links, and an agree/decline row, with two hidden overlays
 * stacked above it: a document viewer and a decline confirmation. The init block builds the main
 * layout, then the document overlay, then the decline overlay. It then registers the four main
 * controls with a FocusNavigator and focuses agree once the view is ready. Key events come in
 * through handleKeyEvent, which routes them by which overlay is visible. Showing and hiding an
 * overlay only toggles its visibility, and lastDocLink records which link opened the viewer so
 * that focus can return to it.
 */
package com.sydavex.appstore.ui.agreement

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.cache.AppStorePrefs
import com.sydavex.appstore.ui.focus.FocusNavigator
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.focus.TouchModeTracker
import java.io.BufferedReader
import java.io.InputStreamReader
import res.R
import app.ui.style.ViewShaker
import viewclip.ViewClipHelper

/**
 * 协议确认层 —— 展示“用户协议/隐私政策”入口、同意与不同意按钮，以及协议正文查看层和不同意确认层。
 *
 * InputStreamReader 显式 UTF-8 读取 assets；
 * 普通层、文档层和不同意层都会拦截返回键。
 */
class AgreementOverlay(
    context: Context,
    private val preferences: AppStorePrefs,
    private val onAgree: () -> Unit,
    private val onDecline: () -> Unit,
) : FrameLayout(context) {
    private val agreeButton = FocusOutlineFrame(context)
    private val declineButton = FocusOutlineFrame(context)
    private val userAgreementButton = FocusOutlineFrame(context)
    private val privacyAgreementButton = FocusOutlineFrame(context)
    private val returnButton = FocusOutlineFrame(context)
    private val closeDocButton = FocusOutlineFrame(context)
    private val docOverlay = FrameLayout(context)
    private val declineOverlay = FrameLayout(context)
    private val docTitle = TextView(context)
    private val docBody = TextView(context)
    private val docScroll = ScrollView(context)
    /**
     * Records the link that opened the document viewer. It starts as the user-agreement link, is
     * set by showDocument and is read by hideDocument to restore focus.
     */
    private var lastDocLink = userAgreementButton
    /**
     * Stays null until setupFocusGraph creates the navigator, which is why every use goes through
     * a safe call.
     */
    private var focusNavigator: FocusNavigator? = null

    init {
        background = ViewShaker.createDitheredGradient()
        // 聚焦放大时不被父容器裁切。
        clipChildren = false
        clipToPadding = false
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // 聚焦放大时不被父容器裁切。
            clipChildren = false
            clipToPadding = false
        }
        val title = TextView(context).apply {
            ViewShaker.styleTextView(this, 48f, Color.WHITE, bold = true)
            gravity = Gravity.CENTER
            text = context.getString(R.string.agreement_title)
        }
        // 协议说明与协议入口所在的卡片。
        val introCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 40, 56, 42)
            background = ViewShaker.createSolidDrawable(0x24FFFFFF, 20f, 0x26FFFFFF, 2)
            // 聚焦放大时不被父容器裁切。
            clipChildren = false
            clipToPadding = false
        }
        val intro = TextView(context).apply {
            ViewShaker.styleTextView(this, 30f, 0xB3FFFFFF.toInt(), maxLines = 15)
            gravity = Gravity.START
            setLineSpacing(8f, 1.25f)
            ellipsize = null
            text = context.getString(R.string.agreement_intro)
        }
        val linkRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
            // 聚焦放大时不被父容器裁切。
            clipChildren = false
            clipToPadding = false
        }
        styleLinkButton(userAgreementButton, context.getString(R.string.user_agreement))
        styleLinkButton(privacyAgreementButton, context.getString(R.string.privacy_agreement))
        userAgreementButton.isClickable = true
        privacyAgreementButton.isClickable = true
        userAgreementButton.setOnClickListener { showDocument(false) }
        privacyAgreementButton.setOnClickListener { showDocument(true) }
        linkRow.addView(userAgreementButton, LinearLayout.LayoutParams(280, 64).apply { rightMargin = 40 })
        linkRow.addView(privacyAgreementButton, LinearLayout.LayoutParams(280, 64))
        // The intro gets zero height with weight 1, so it fills whatever height of the fixed 645
        // px card the link row leaves. Its limit is 15 lines, and ellipsizing is turned off.
        introCard.addView(
            intro,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { bottomMargin = 14 },
        )
        introCard.addView(linkRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val actionRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // 聚焦放大时不被父容器裁切。
            clipChildren = false
            clipToPadding = false
        }
        styleAgreeButton(agreeButton, context.getString(R.string.agree))
        styleAgreeButton(declineButton, context.getString(R.string.decline))
        agreeButton.isClickable = true
        declineButton.isClickable = true
        agreeButton.setOnClickListener { onAgree() }
        declineButton.setOnClickListener { showDeclineOverlay() }
        actionRow.addView(agreeButton, LinearLayout.LayoutParams(270, 80).apply { rightMargin = 48 })
        actionRow.addView(declineButton, LinearLayout.LayoutParams(270, 80))
        content.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Sizes here are raw pixels, not dp. The card is fixed at 1240×645 px no matter how large
        // the screen is.
        content.addView(introCard, LinearLayout.LayoutParams(1240, 645).apply { topMargin = 36 })
        content.addView(actionRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 40 })
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Children of a FrameLayout draw in the order they are added. The document overlay
        // therefore covers the main content, and the decline overlay, added next, covers both.
        buildDocOverlay()
        // The agree/decline row is passed in so the decline overlay's return button can line up
        // with it vertically.
        buildDeclineOverlay(actionRow)
        setupFocusGraph()
        // Posted rather than called directly, so the initial focus request runs after
        // construction, when the view is attached, instead of inside the constructor.
        post { focusNavigator?.focusByReason("agreement", "agree") }
    }

    /**
     * Styles the two document links. They get a smaller corner radius, scale and text than
     * styleAgreeButton gives, and no animation callback, so the label colour switches only when
     * onFocusVisual fires. Blocking descendant focus keeps the inner TextView from taking focus
     * away from the frame.
     */
    private fun styleLinkButton(button: FocusOutlineFrame, label: String) {
        button.cornerRadiusPx = 12f
        button.animateScale = 1.05f
        button.normalBgColor = 0x24FFFFFF
        button.focusBgColor = 0xFFFDFDFD.toInt()
        button.focusBorderColor = Color.WHITE
        button.focusBorderWidth = 3f
        button.isFocusableInTouchMode = true
        button.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val text = TextView(context).apply {
            ViewShaker.styleTextView(this, 28f, Color.WHITE, bold = true)
            gravity = Gravity.CENTER
            this.text = label
        }
        // The focused background is near white, so the label turns dark while focused and back to
        // white otherwise.
        button.onFocusVisual = { focused -> text.setTextColor(if (focused) 0xFF101010.toInt() else Color.WHITE) }
        button.addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Opens the viewer for one of the two documents. The asset is read again on every opening, and
     * nothing is cached. In touch mode no focus is moved; otherwise the close button takes focus
     * and its focused look is applied directly.
     */
    private fun showDocument(privacy: Boolean) {
        // 打开前保存来源和标题，关闭后才能回到正确入口。
        lastDocLink = if (privacy) privacyAgreementButton else userAgreementButton
        docTitle.text = context.getString(R.string.doc_title_prefix) + if (privacy) context.getString(R.string.privacy_agreement) else context.getString(R.string.user_agreement)
        docBody.text = readAsset(if (privacy) "privacy_agreement.txt" else "user_agreement.txt")
        // Resets the scroll to the top so the position left in the previous document does not
        // carry over to the next one.
        docScroll.scrollTo(0, 0)
        docOverlay.visibility = VISIBLE
        if (!TouchModeTracker.isTouchMode()) {
            closeDocButton.requestFocus()
            closeDocButton.applyFocusState(true, false)
        }
    }

    /**
     * runCatching turns any failure, such as a missing asset or a read error, into a fixed
     * fallback message, so the viewer always has text to show. `use` closes the reader on both
     * paths.
     */
    private fun readAsset(name: String): String {
        return runCatching {
            BufferedReader(InputStreamReader(context.assets.open(name), Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("协议内容暂时无法读取")
    }

    /**
     * Reached from the decline button's click and from Back on the main screen. It only changes
     * visibility, plus focus when not in touch mode.
     */
    private fun showDeclineOverlay() {
        declineOverlay.visibility = VISIBLE
        if (!TouchModeTracker.isTouchMode()) {
            returnButton.requestFocus()
            returnButton.applyFocusState(true, false)
        }
    }

    /**
     * The overlay itself is not clickable. Taps are handled by a full-size scrim child that closes
     * the viewer, and by a clickable panel on top of it that swallows taps so they don't reach the
     * scrim.
     */
    private fun buildDocOverlay() {
        docOverlay.visibility = GONE
        docOverlay.setBackgroundColor(Color.TRANSPARENT)
        docOverlay.isClickable = false
        // 聚焦放大时不被父容器裁切。
        docOverlay.clipChildren = false
        docOverlay.clipToPadding = false
        docOverlay.addView(View(context).apply {
            setBackgroundColor(0xE6020A1A.toInt())
            isClickable = true
            setOnClickListener { hideDocument() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 44, 64, 44)
            background = ViewShaker.createBorderDrawable(24f)
            // 面板本身吞掉点击，透明遮罩只负责关闭。
            isClickable = true
        }
        ViewShaker.styleTextView(docTitle, 36f, Color.WHITE, bold = true)
        docTitle.gravity = Gravity.CENTER
        styleAgreeButton(closeDocButton, context.getString(R.string.doc_close))
        closeDocButton.setOnClickListener { hideDocument() }

        val divider = View(context).apply { setBackgroundColor(0x26FFFFFF) }
        ViewShaker.styleTextView(docBody, 28f, 0xCCFFFFFF.toInt(), maxLines = Int.MAX_VALUE)
        docBody.ellipsize = null
        docBody.setLineSpacing(12f, 1.25f)
        docScroll.isVerticalScrollBarEnabled = true
        docScroll.isFillViewport = true
        // The scroll view cannot take focus, so D-pad focus stays on the close button.
        // handleKeyEvent drives the scrolling instead.
        docScroll.isFocusable = false
        docScroll.isFocusableInTouchMode = false
        docScroll.overScrollMode = ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS
        ViewClipHelper.setHasTransientState(docScroll, true)
        // 滚动时请求父容器不要拦截触摸事件；抬起或取消时补发点击。
        docScroll.setOnTouchListener { view, event ->
            view.parent?.requestDisallowInterceptTouchEvent(true)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) view.performClick()
            false
        }
        docScroll.addView(docBody, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        panel.addView(docTitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20 })
        panel.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { bottomMargin = 24 })
        // The body fills whatever height remains in the 800 px panel after padding, title, divider
        // and close button, and it scrolls inside that space.
        panel.addView(docScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { bottomMargin = 24 })
        panel.addView(closeDocButton, LinearLayout.LayoutParams(240, 76).apply { gravity = Gravity.CENTER_HORIZONTAL })
        docOverlay.addView(panel, LayoutParams(1400, 800, Gravity.CENTER))
        addView(docOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds the decline confirmation: centred title and message text, plus a return button pinned
     * near the bottom. Its gradient background matches the main screen, so it fully replaces the
     * view underneath.
     */
    private fun buildDeclineOverlay(normalActions: View) {
        declineOverlay.visibility = GONE
        declineOverlay.background = ViewShaker.createDitheredGradient()
        // 提示层浮在协议页上，拦截下层协议页的点击。
        declineOverlay.isClickable = true
        // 聚焦放大时不被父容器裁切。
        declineOverlay.clipChildren = false
        declineOverlay.clipToPadding = false
        val messageColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val title = TextView(context).apply {
            ViewShaker.styleTextView(this, 36f, Color.WHITE, bold = true)
            this.text = context.getString(R.string.decline_title)
            gravity = Gravity.CENTER
        }
        val body = TextView(context).apply {
            ViewShaker.styleTextView(this, 30f, 0xCCFFFFFF.toInt(), maxLines = 6)
            gravity = Gravity.CENTER
            setLineSpacing(14f, 1.25f)
            this.text = context.getString(R.string.decline_message)
        }
        messageColumn.addView(title)
        messageColumn.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 28 })
        styleAgreeButton(returnButton, context.getString(R.string.decline_back))
        returnButton.isClickable = true
        returnButton.setOnClickListener { onDeclineBack() }
        declineOverlay.addView(messageColumn, LayoutParams(1080, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The 156 px bottom margin is only a starting value until the layout listener below
        // measures the action row.
        val buttonParams = LayoutParams(256, 80, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 156 }
        declineOverlay.addView(
            returnButton,
            buttonParams,
        )
        // 按主操作行的底边位置调整返回按钮的底边距，使其与主操作行对齐。
        normalActions.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // Treats the screen as 1080 px tall and takes the distance from the action row's
                // bottom edge to the screen's bottom. For example, a row bottom at 950 gives a 130
                // px margin, so the return button's bottom lines up with the row's. A row bottom
                // at or beyond 1080 gives 0, which is ignored.
                val bottomMargin = (1080 - bottom).coerceAtLeast(0)
                // The params are reassigned only when the margin actually changes, which avoids an
                // extra layout request.
                if (buttonParams.bottomMargin != bottomMargin && bottomMargin > 0) {
                    buttonParams.bottomMargin = bottomMargin
                    returnButton.layoutParams = buttonParams
                }
                // 得到有效偏移后移除监听，只计算一次。
                if (bottomMargin > 0) normalActions.removeOnLayoutChangeListener(this)
            }
        })
        addView(declineOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Returns early when the viewer is already hidden, so repeated Back or Enter presses do
     * nothing. Outside touch mode, focus goes back to the link that opened the viewer, both
     * directly and through the navigator using that link's registered id.
     */
    private fun hideDocument() {
        if (docOverlay.visibility != VISIBLE) return
        docOverlay.visibility = GONE
        if (!TouchModeTracker.isTouchMode()) {
            lastDocLink.requestFocus()
            focusNavigator?.focusByReason(
                "agreement_doc_close",
                if (lastDocLink === privacyAgreementButton) "privacy_agreement" else "user_agreement",
            )
        }
    }

    /**
     * Hides the confirmation and, outside touch mode, puts focus back on the decline button, so
     * the user returns to where they started.
     */
    private fun onDeclineBack() {
        declineOverlay.visibility = GONE
        if (!TouchModeTracker.isTouchMode()) {
            declineButton.requestFocus()
            declineButton.applyFocusState(true, false)
            focusNavigator?.focusByReason("not_agree_back", "decline")
        }
    }

    /**
     * Any previous navigator is reset before it is replaced. Only the four main-screen controls
     * become nodes; the overlay buttons are driven from handleKeyEvent instead. Moving down from
     * either link lands on agree, while moving up from agree or decline lands on the link above
     * it.
     */
    private fun setupFocusGraph() {
        focusNavigator?.reset()
        val nav = FocusNavigator(this, preferences, "agreement", false)
        focusNavigator = nav
        nav.registerNode("agree", "BTN", agreeButton)
        nav.registerNode("decline", "BTN", declineButton)
        nav.registerNode("user_agreement", "LINK", userAgreementButton)
        nav.registerNode("privacy_agreement", "LINK", privacyAgreementButton)
        // 两个协议链接之间、同意与不同意之间左右切换，两行之间上下切换；到边界时抖动提示。
        nav.setRedirect("user_agreement", View.FOCUS_RIGHT) { "privacy_agreement" }
        nav.setRedirect("privacy_agreement", View.FOCUS_LEFT) { "user_agreement" }
        nav.setRedirect("user_agreement", View.FOCUS_DOWN) { "agree" }
        nav.setRedirect("privacy_agreement", View.FOCUS_DOWN) { "agree" }
        nav.setRedirect("agree", View.FOCUS_UP) { "user_agreement" }
        nav.setRedirect("decline", View.FOCUS_UP) { "privacy_agreement" }
        nav.setRedirect("agree", View.FOCUS_RIGHT) { "decline" }
        nav.setRedirect("decline", View.FOCUS_LEFT) { "agree" }
        // Edges on the left and right produce a horizontal shake, and edges at the top and bottom
        // a vertical one. This gives visible feedback instead of moving focus.
        nav.setHitBoundaryAction("user_agreement", View.FOCUS_LEFT) { ViewShaker.shake(it) }
        nav.setHitBoundaryAction("user_agreement", View.FOCUS_UP) { ViewShaker.shakeVertical(it) }
        nav.setHitBoundaryAction("privacy_agreement", View.FOCUS_RIGHT) { ViewShaker.shake(it) }
        nav.setHitBoundaryAction("privacy_agreement", View.FOCUS_UP) { ViewShaker.shakeVertical(it) }
        nav.setHitBoundaryAction("agree", View.FOCUS_LEFT) { ViewShaker.shake(it) }
        nav.setHitBoundaryAction("agree", View.FOCUS_DOWN) { ViewShaker.shakeVertical(it) }
        nav.setHitBoundaryAction("decline", View.FOCUS_RIGHT) { ViewShaker.shake(it) }
        nav.setHitBoundaryAction("decline", View.FOCUS_DOWN) { ViewShaker.shakeVertical(it) }
    }

    /**
     * Shared by agree, decline, the viewer's close button and the return button. Unlike the link
     * style, it feeds the focus animation's progress into FocusOutlineFrame.blendColors between
     * white and the dark label colour. The label therefore follows the background as it animates,
     * not just at the end.
     */
    private fun styleAgreeButton(button: FocusOutlineFrame, label: String) {
        button.cornerRadiusPx = 14f
        button.animateScale = 1.06f
        button.normalBgColor = 0x24FFFFFF
        button.focusBgColor = 0xFFFDFDFD.toInt()
        button.focusBorderColor = Color.WHITE
        button.focusBorderWidth = 3f
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.isClickable = true
        button.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val text = TextView(context).apply {
            ViewShaker.styleTextView(this, 30f, Color.WHITE, bold = true)
            gravity = Gravity.CENTER
            this.text = label
        }
        button.onFocusVisual = { focused -> text.setTextColor(if (focused) 0xFF101010.toInt() else Color.WHITE) }
        button.onFocusAnimationUpdate = { progress ->
            text.setTextColor(FocusOutlineFrame.blendColors(Color.WHITE, 0xFF101010.toInt(), progress))
        }
        button.addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Returns true when the key is consumed. Whenever either overlay is visible, every key is
     * consumed, including key-up and unlisted keys, so nothing reaches the main screen. Otherwise
     * only Back is handled here; all other keys go to the navigator together with the currently
     * focused descendant. The result is false when there is no navigator or the navigator does not
     * handle the key.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // 协议文档层优先处理：返回关弹窗，滚动转发给 ScrollView。
        if (docOverlay.visibility == VISIBLE) {
            // Key-up and repeat-free non-down actions are swallowed so that only the press
            // triggers an action.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            return when (event.keyCode) {
                // Up and Down scroll 180 px per press, while the page keys jump a full page.
                KeyEvent.KEYCODE_DPAD_UP             -> { docScroll.smoothScrollBy(0, -180); true }
                KeyEvent.KEYCODE_DPAD_DOWN           -> { docScroll.smoothScrollBy(0, 180); true }
                KeyEvent.KEYCODE_PAGE_UP             -> { docScroll.pageScroll(View.FOCUS_UP); true }
                KeyEvent.KEYCODE_PAGE_DOWN           -> { docScroll.pageScroll(View.FOCUS_DOWN); true }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT          -> { ViewShaker.shake(closeDocButton); true }
                KeyEvent.KEYCODE_BACK                -> { hideDocument(); true }
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER         -> { hideDocument(); true }
                else                                 -> true
            }
        }
        // 不同意确认层：返回键执行 onDecline，确认键回到协议页，方向键只抖动提示。
        if (declineOverlay.visibility == VISIBLE) {
            if (event.action != KeyEvent.ACTION_DOWN) return true
            return when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN           -> { ViewShaker.shakeVertical(returnButton); true }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT          -> { ViewShaker.shake(returnButton); true }
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER         -> { onDeclineBack(); true }
                // In the confirmation, a fresh Back press confirms the decline through the callback;
                // the auto-repeat of the press that opened it does not. This method does not hide
                // the overlay in that case; only Enter returns to the agreement.
                KeyEvent.KEYCODE_BACK                -> { if (event.repeatCount == 0) onDecline(); true }
                else                                 -> true
            }
        }
        // On the main screen Back never leaves. A press opens the decline confirmation, and the
        // matching release is also consumed.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) showDeclineOverlay()
            return true
        }
        // findFocus returns null when nothing in this hierarchy has focus, and the navigator
        // receives that as the current view.
        return focusNavigator?.onKeyEvent(event, findFocus()) == true
    }
}
