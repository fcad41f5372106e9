/*
 * Scroll view for the app grid that leaves scrolling to MineScreen's animator and widens its
 * drawing clip.
 */
package com.sydavex.appstore.ui.mine

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import viewclip.ViewClipHelper

internal class ResultScrollView(context: Context) : ScrollView(context) {

    /**
     * Returning false stops the view from scrolling itself when a child asks to be shown.
     */
    override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
        return false
    }

    /**
     * The clip extends 100 px past the left, right and bottom edges, and 14 px above the top.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        ViewClipHelper.clipCanvas(
            canvas,
            (scrollX - 100).toFloat(),
            (scrollY - 14).toFloat(),
            (scrollX + width + 100).toFloat(),
            (scrollY + height + 100).toFloat(),
        )
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }
}
