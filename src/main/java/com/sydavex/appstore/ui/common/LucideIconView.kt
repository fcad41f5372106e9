/*
 * Shows a single non-interactive icon scaled to fit, loading resources through a_2.b; a resource
 * id of 0 clears the image.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import f.a_2

open class LucideIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageView(context, attrs, defStyleAttr) {
    init {
        scaleType = ScaleType.FIT_CENTER
        isFocusable = false
        isClickable = false
    }

    override fun setImageResource(resId: Int) {
        val drawable = if (resId == 0) null else a_2.b(context, resId)
        setImageDrawable(drawable)
    }
}
