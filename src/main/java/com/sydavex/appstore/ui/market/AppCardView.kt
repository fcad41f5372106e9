/*
 * A focusable card for one catalogue app: its picture above a single-line marquee name, with the
 * status badge and download overlay of the ops cards. Poster-like layouts show the cover (falling
 * back to the first screenshot, then the icon) across the card; the others show the 112 px icon.
 * bind may be called again on the same card with another app or state.
 */
package com.sydavex.appstore.ui.market

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.image.RemoteImageCache
import app.store2.StoreApp
import app.store2.isPosterLike
import app.text.MarqueeTextHelper
import app.ui.style.ViewShaker
import com.sydavex.appstore.domain.AppCardLayout
import com.sydavex.appstore.domain.StoreAppState
import com.sydavex.appstore.platform.media.ImagePriority
import com.sydavex.appstore.ui.common.AppStatusBadgeView
import com.sydavex.appstore.ui.common.DownloadProgressOverlay
import com.sydavex.appstore.ui.common.MarqueeTextView
import com.sydavex.appstore.ui.common.RoundedImageView
import com.sydavex.appstore.ui.focus.FocusOutlineFrame
import com.sydavex.appstore.ui.mine.MineAppCardView

class AppCardView(context: Context) : FocusOutlineFrame(context) {
    var app: StoreApp? = null
        private set

    private val image = RoundedImageView(context).apply { cornerRadiusPx = 20f }
    private val title = MarqueeTextView(context)
    private val badge = AppStatusBadgeView(context, true).apply {
        cardCornerRadius = 24f
        cornerGravity = Gravity.TOP or Gravity.END
    }
    private val overlay = DownloadProgressOverlay(context, 24f)

    init {
        cornerRadiusPx = 24f
        animateScale = 1.05f
        focusedTranslationZ = 20f
        focusedElevation = 8f
        normalBgColor = MineAppCardView.NORMAL_BG_COLOR
        focusBgColor = MineAppCardView.FOCUS_BG_COLOR
        focusBorderColor = Color.WHITE
        focusBorderWidth = 4f
        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(14, 20, 14, 20)
            addView(image, LinearLayout.LayoutParams(112, 112).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        ViewShaker.styleTextView(title, 28f, 0xCCFFFFFF.toInt(), true)
        title.gravity = Gravity.CENTER
        title.defaultGravity = Gravity.CENTER
        title.ellipsize = TextUtils.TruncateAt.END
        content.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 42).apply { topMargin = 16 })
        addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        MarqueeTextHelper.attachMarquee(title, this)
        onFocusVisual = { focused ->
            title.setTextColor(if (focused) Color.WHITE else 0xCCFFFFFF.toInt())
            MarqueeTextHelper.setMarqueeText(title, focused)
        }
    }

    /**
     * Status follows OpsPanel's badge mapping; progress is the download percentage, and without it
     * a download shows its plain label and a spinning ring.
     */
    fun bind(app: StoreApp, layout: AppCardLayout, appState: StoreAppState, progress: Int? = null) {
        val poster = isPosterLike(layout)
        val imageUrl = if (poster) app.coverUrl.ifBlank { app.screenshots.firstOrNull().orEmpty() }.ifBlank { app.iconUrl } else app.iconUrl
        if (image.tag != imageUrl) {
            image.setImageDrawable(null)
            image.tag = imageUrl
            val size = if (poster) 360 else 112
            if (imageUrl.isNotBlank()) RemoteImageCache.load(context, imageUrl, size, size, ImagePriority.HIGH) { bitmap ->
                // A late result for an earlier bind leaves the card alone.
                if (bitmap != null && image.tag == imageUrl) image.setImageBitmap(bitmap)
            }
        }
        this.app = app
        image.scaleType = if (poster) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        image.layoutParams = (image.layoutParams as LinearLayout.LayoutParams).apply {
            width = if (poster) LinearLayout.LayoutParams.MATCH_PARENT else 112
            height = if (poster) 0 else 112
            weight = if (poster) 1f else 0f
        }
        title.text = app.name
        title.setTextColor(if (isFocused) Color.WHITE else 0xCCFFFFFF.toInt())
        if (isFocused) MarqueeTextHelper.setMarqueeText(title, true, app.name) else MarqueeTextHelper.resetMarquee(title)
        when (appState) {
            StoreAppState.INSTALLED -> badge.setStatus(AppStatusBadgeView.Status.INSTALLED)
            StoreAppState.UPDATE -> badge.setStatus(AppStatusBadgeView.Status.UPDATE)
            StoreAppState.DOWNLOADING -> badge.setStatus(AppStatusBadgeView.Status.DOWNLOADING, progress?.let { "$it%" })
            else -> badge.setStatus(AppStatusBadgeView.Status.NONE)
        }
        val busy = appState == StoreAppState.DOWNLOADING || appState == StoreAppState.INSTALLING
        overlay.showProgress(progress ?: 0, appState == StoreAppState.INSTALLING || progress == null, busy)
    }

    /**
     * A running progress ring redraws every frame, so the card shakes without a layer then.
     */
    fun getShakeUsesLayer(): Boolean = overlay.visibility != View.VISIBLE
}
