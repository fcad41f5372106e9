/*
 * Shows a single non-interactive icon scaled to fit, loaded through AppCompatResources; a resource
 * id of 0 clears the image.
 */
package com.sydavex.appstore.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources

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
        val drawable = if (resId == 0) null else AppCompatResources.getDrawable(context, resId)
        setImageDrawable(drawable)
    }
}
