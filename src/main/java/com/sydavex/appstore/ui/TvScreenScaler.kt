/*
 * Hosts one content view laid out at a fixed design size, 1080 high and at least 1920 wide, and
 * scales and centres it to fit the real container. onMeasure measures the child at the design size
 * and records the container size in process-wide caches. onLayout applies scale and translation
 * about a top-left pivot, and dispatchTouchEvent maps touches back into design space with the same
 * formulas. A horizontal swipe that starts at the left or right edge is treated as a back gesture.
 * The companion helpers compute the design width and screen size even before a container has been
 * laid out.
 */
package com.sydavex.appstore.ui

import app.ui.style.TvDetector
import com.sydavex.appstore.ui.focus.TouchModeTracker
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Matrix
import android.os.Build
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import kotlin.math.roundToInt

/**
 * 屏幕等比缩放容器。
 * 以 1920x1080 为设计基准，按比例缩放所有子 View，适配不同分辨率。
 *
 * 设计基准高度恒为 1080；宽高比大于 16:9 的超宽屏抬高设计基准宽度，
 * 让 1080 高填满屏幕高度。其余屏幕以 1920 宽为基准等比缩放。
 */
class TvScreenScaler(context: Context) : ViewGroup(context) {

    /**
     * The three caches are shared by every instance and written only by onMeasure; on non-TV
     * devices, getScreenSize and getScreenDesignWidth read them first.
     */
    companion object {
        @Volatile
        private var cachedWidth = 0
        @Volatile
        private var cachedHeight = 0
        @Volatile
        private var cachedDesignWidth = 0

        const val BASE_HEIGHT = 1080

        /** 超宽屏宽高比判定阈值：1920/1080 ≈ 1.7778。 */
        private const val ULTRAWIDE_ASPECT = 1920f / 1080f

        /**
         * 根据屏幕尺寸计算对应的设计基准宽度。
         * 非超宽屏一律基准 1920；仅当宽高比大于 16:9 时抬高设计基准宽度，
         * 使 1080 高正好填满屏幕高度（结果不小于 1920）。
         * 16:9 因 AR == ULTRAWIDE_ASPECT 不进超宽屏分支，基准即 1920。
         */
        fun calculateDesignWidth(rawW: Int, rawH: Int): Int {
            // Taking max and min makes the result independent of orientation. Example: 2560x1080
            // has ratio 2.37 > 1.778 and alpha 1.0, so the design width is 2560; 1280x720 is
            // exactly 16:9 and gets 1920.
            if (rawW <= 0 || rawH <= 0) return 1920
            val w = maxOf(rawW, rawH)
            val h = minOf(rawW, rawH)
            // 只有超宽屏才抬高基准：按高度适配后换算出的设计宽度。
            if (w.toFloat() / h.toFloat() > ULTRAWIDE_ASPECT) {
                // α = h / 1080 为按高度适配时的缩放系数。
                val alpha = h.toFloat() / BASE_HEIGHT.toFloat()
                // Example: 3440x1440 gives alpha 1.333, and 3440 / 1.333 rounds to 2580.
                return (w / alpha).roundToInt().coerceAtLeast(1920)
            }
            // 非超宽屏一律 1920 基准。
            return 1920
        }

        /**
         * 获取当前屏幕对应的设计基准宽度。
         * TV 直接用 DisplayMetrics；其他设备优先用缓存，否则按 getScreenSize 计算。
         */
        fun getScreenDesignWidth(context: Context): Int {
            val rawW: Int
            val rawH: Int
            if (TvDetector.isTv(context)) {
                val dm = context.resources.displayMetrics
                rawW = dm.widthPixels
                rawH = dm.heightPixels
            } else {
                // The TV branch above skips the cache and always reads DisplayMetrics; on other
                // devices, the value cached by onMeasure wins once it has been set.
                if (cachedDesignWidth > 0) return cachedDesignWidth
                val (w, h) = getScreenSize(context)
                rawW = w
                rawH = h
            }
            return calculateDesignWidth(rawW, rawH)
        }

        /**
         * 计算缩放系数：超宽屏按高度适配，其余按 1920 宽度适配，最小 0.01。
         */
        fun calculateScale(rawW: Int, rawH: Int): Float {
            // Example: 3840x2160 is 16:9 and scales by 3840 / 1920 = 2.0, while 2560x1080 is
            // ultrawide and scales by 1080 / 1080 = 1.0. The 0.01 floor keeps the later divisions
            // by scale in dispatchTouchEvent away from zero.
            if (rawW <= 0 || rawH <= 0) return 1f
            val w = maxOf(rawW, rawH)
            val h = minOf(rawW, rawH)
            // 屏幕比 16:9 更宽（AR > ULTRAWIDE_ASPECT）时按高度适配：α = h / BASE_HEIGHT。
            if (w.toFloat() / h.toFloat() > ULTRAWIDE_ASPECT) {
                return (h.toFloat() / BASE_HEIGHT.toFloat()).coerceAtLeast(0.01f)
            }
            // 非超宽屏一律 1920 基准，按宽度等比适配。
            return (w.toFloat() / 1920f).coerceAtLeast(0.01f)
        }

        /**
         * 按设计基准宽度判断是否为大屏：TV 阈值 2200，其他设备阈值 2000。
         */
        fun isLargeScreen(context: Context): Boolean {
            // The design width is never below 1920 and exceeds it only on ultrawide screens, so
            // only those can pass either threshold; for example, 2560x1080 gives 2560.
            val designW = getScreenDesignWidth(context)
            return if (TvDetector.isTv(context)) {
                designW >= 2200
            } else {
                designW >= 2000
            }
        }

        /** 沿 ContextWrapper 链向上查找承载该 Context 的 Activity；找不到返回 null。 */
        private fun findActivity(context: Context): Activity? {
            var ctx: Context? = context
            // Each pass unwraps one ContextWrapper layer; reaching a context that is not a wrapper
            // ends the search with null.
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx
                ctx = ctx.baseContext
            }
            return null
        }

        /**
         * Sources are tried in order: TV DisplayMetrics, the size cached by onMeasure, the
         * activity's decorView, window bounds minus system bars and cutout, the default display's
         * metrics, and finally the given context's resources. Each fallback is used only when the
         * one before it gives no positive width and height.
         */
        fun getScreenSize(context: Context): Pair<Int, Int> {
            if (TvDetector.isTv(context)) {
                val dm = context.resources.displayMetrics
                return Pair(dm.widthPixels, dm.heightPixels)
            }
            // 有缓存直接返回（由 onMeasure 写入）。
            if (cachedWidth > 0 && cachedHeight > 0) return Pair(cachedWidth, cachedHeight)
            // 查找承载该 Context 的 Activity（传入的 context 可能不是 Activity）。
            val activity = findActivity(context)
            if (activity != null) {
                // 优先用 decorView 的实际尺寸。
                activity.window?.decorView?.let { dv ->
                    if (dv.width > 0 && dv.height > 0) return Pair(dv.width, dv.height)
                }
                // decorView 未就绪兜底：API 30+ 用窗口边界减去系统栏与刘海的 insets（忽略可见性）。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // runCatching turns any failure while reading window metrics into a
                    // fall-through to the next source instead of an exception.
                    runCatching {
                        val wm = activity.windowManager
                        val m = wm.currentWindowMetrics
                        val b = m.bounds
                        val ins = m.windowInsets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                        )
                        val w = b.width() - ins.left - ins.right
                        val h = b.height() - ins.top - ins.bottom
                        if (w > 0 && h > 0) return Pair(w.coerceAtLeast(0), h.coerceAtLeast(0))
                    }
                }
                // 再兜底：用默认 Display 的 DisplayMetrics。
                runCatching {
                    val dm = DisplayMetrics()
                    @Suppress("DEPRECATION")
                    activity.windowManager.defaultDisplay.getMetrics(dm)
                    if (dm.widthPixels > 0 && dm.heightPixels > 0)
                        return Pair(dm.widthPixels, dm.heightPixels)
                }
            }
            val dm = context.resources.displayMetrics
            return Pair(dm.widthPixels, dm.heightPixels)
        }
    }

    /** 根容器标记：为 true 时 onMeasure 总会刷新全局尺寸缓存，否则仅在缓存为空时写入。 */
    var isActivityRoot = false

    init {
        // 允许子 View 绘制区域超出自身边界
        clipChildren = false
        clipToPadding = false
    }

    /** 从屏幕左/右边缘向内滑动时触发的返回手势回调。 */
    var onBackGesture: (() -> Unit)? = null

    // 边缘滑动返回手势
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * True for the current touch sequence when its DOWN landed within edgeWidth pixels of either
     * side; it is cleared on UP or CANCEL.
     */
    private var edgeGesture = false
    // 手势已触发返回：消费本次手势剩余事件(不下发子树)，抬手才复位。
    private var gestureConsumed = false
    /**
     * edgeWidth and swipeThreshold are container pixels, because they are compared with unscaled
     * event coordinates.
     */
    private val edgeWidth = 80f
    private val swipeThreshold = 100f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            TouchModeTracker.enterTouchMode()
            touchStartX = ev.x
            touchStartY = ev.y
            gestureConsumed = false
            // The right edge is checked only once the view has a width, so an unmeasured container
            // treats only x <= 80 as an edge.
            edgeGesture = ev.x <= edgeWidth || (width > 0 && ev.x >= width - edgeWidth)
        }
        // 缩放参数：与 onLayout 一致，按实际屏幕宽高比动态计算
        val designW = calculateDesignWidth(width, height)
        val scale = calculateScale(width, height)
        val offsetX = (width - designW * scale) / 2f
        val offsetY = (height - BASE_HEIGHT * scale) / 2f
        // Maps every pointer, not only the first, from container pixels into design space.
        val toDesign = Matrix().apply { setTranslate(-offsetX, -offsetY); postScale(1f / scale, 1f / scale) }
        if (edgeGesture && !gestureConsumed && ev.actionMasked == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - touchStartX
            val dy = ev.y - touchStartY
            val fromLeft = touchStartX <= edgeWidth
            val fromRight = width > 0 && touchStartX >= width - edgeWidth
            // The gesture triggers once the finger has moved more than 100 pixels inward from its
            // starting edge and the movement is mostly horizontal, with |dx| above 1.6 times |dy|.
            // Example: dx = 120 with dy = 70 triggers because 120 > 112, but dy = 80 does not.
            val triggered = (fromLeft && dx > swipeThreshold && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.6f)
                || (fromRight && dx < -swipeThreshold && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.6f)
            if (triggered) {
                gestureConsumed = true
                // 向子 View 发送 CANCEL，结束其正在处理的事件流，避免抬手时误触发点击。
                if (childCount > 0) {
                    // Two obtained events are needed, the plain cancel and its scaled copy, and
                    // the finally block recycles both even if the child throws.
                    val cancelEv = MotionEvent.obtain(ev).apply {
                        action = MotionEvent.ACTION_CANCEL
                    }
                    // CANCEL 也要按当前缩放坐标转发到子 layout，保持事件流坐标一致
                    val scaledCancel = MotionEvent.obtain(cancelEv).apply {
                        transform(toDesign)
                    }
                    try { getChildAt(0).dispatchTouchEvent(scaledCancel) } finally {
                        cancelEv.recycle()
                        scaledCancel.recycle()
                    }
                }
                // Returning true means the MOVE that triggered the gesture never reaches the
                // child.
                onBackGesture?.invoke()
                return true
            }
        }
        // 手势已进消费态：吞掉本次手势剩余事件，不下发子树，抬手即复位。
        if (gestureConsumed) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                gestureConsumed = false
                edgeGesture = false
            }
            return true
        }
        // 抬手复位：即使 DOWN 时非 edgeGesture 也要清除，避免状态残留。
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            edgeGesture = false
        }
        // 无子节点时直接交给父类处理
        if (childCount == 0) return super.dispatchTouchEvent(ev)
        // 将屏幕坐标转换为子节点的设计坐标系（居中+等比缩放）
        val child = getChildAt(0)
        // 直接转发给子 View，而不是交给 super。
        val transformed = MotionEvent.obtain(ev)
        // Subtracting the offset and then dividing by scale reverses the layout transform, which
        // scales about the top-left pivot and then translates.
        transformed.transform(toDesign)
        try {
            // The child's result is returned, or true while an edge gesture is open, so that the
            // later MOVE events that may trigger it still reach this container when no child takes
            // the DOWN. This container's own onTouchEvent is never offered the event on this path.
            return child.dispatchTouchEvent(transformed) || edgeGesture
        } finally {
            transformed.recycle()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return

        val w = width
        val h = height

        // 缩放参数：按实际屏幕宽高比动态计算缩放系数
        val designW = calculateDesignWidth(w, h)
        val scale = calculateScale(w, h)
        val offsetX = (w - designW * scale) / 2f
        val offsetY = (h - BASE_HEIGHT * scale) / 2f

        // Every child gets the same design-size bounds and transform, though setContent leaves
        // only one child.
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // 子节点始终按设计基准尺寸布局
            child.layout(0, 0, designW, BASE_HEIGHT)
            // 缩放以左上角为原点
            child.pivotX = 0f
            child.pivotY = 0f
            // Scale and translation are view properties, so the child keeps its design-size layout
            // while drawing is mapped to screen pixels; for example, 3840x2160 gives scale 2.0 and
            // zero offsets.
            child.scaleX = scale
            child.scaleY = scale
            child.translationX = offsetX
            child.translationY = offsetY
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 直接使用父布局给出的尺寸作为自身尺寸。
        val selfW = MeasureSpec.getSize(widthMeasureSpec)
        val selfH = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(selfW, selfH)
        // The design width comes from this container's own measured size, not the screen, so a
        // container smaller than the screen scales to its own bounds.
        val designW = calculateDesignWidth(selfW, selfH)
        // 根容器或缓存为空时写入全局尺寸缓存。
        if ((isActivityRoot || cachedDesignWidth == 0) && selfW > 0 && selfH > 0) {
            cachedWidth = selfW
            cachedHeight = selfH
            cachedDesignWidth = designW
        }
        // 子节点始终按设计基准尺寸测量，layout 时再缩放适配屏幕
        val designSpecW = MeasureSpec.makeMeasureSpec(designW, MeasureSpec.EXACTLY)
        val designSpecH = MeasureSpec.makeMeasureSpec(BASE_HEIGHT, MeasureSpec.EXACTLY)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // The layout params width is kept equal to the current design width, so params from
            // setContent do not go stale when the aspect ratio changes.
            if (child.layoutParams != null && child.layoutParams.width != designW) {
                child.layoutParams.width = designW
            }
            child.measure(designSpecW, designSpecH)
        }
    }

    /** 设置容器的唯一子节点，按设计基准尺寸添加 */
    fun setContent(view: View) {
        // 同一 view 已是唯一子节点时直接返回
        if (childCount == 1 && getChildAt(0) === view) return
        removeAllViews()
        // This width is only a starting value for the LayoutParams; onMeasure overwrites it once
        // the container is measured.
        val designW = if (width > 0 && height > 0) {
            // 容器已测量：按容器尺寸计算
            calculateDesignWidth(width, height)
        } else {
            // 容器未测量时按屏幕尺寸估算
            getScreenDesignWidth(context)
        }
        // addView requests a new layout, and the onMeasure and onLayout passes that follow apply
        // the design size and scale.
        addView(view, LayoutParams(designW, BASE_HEIGHT))
    }
}
