package com.sydavex.appstore.ui.market

import android.content.Context
import android.graphics.Canvas
import android.widget.HorizontalScrollView

class ColumnScrollView(context: Context) : HorizontalScrollView(context) {
    override fun dispatchDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) {
            super.dispatchDraw(canvas)
            return
        }
        val saveCount = canvas.save()
        canvas.clipRect(scrollX - 48, scrollY - 40, scrollX + width + 48, scrollY + height + 40)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(saveCount)
    }
}
