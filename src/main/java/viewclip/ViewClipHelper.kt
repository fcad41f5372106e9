/*
 * View and canvas helpers for the focus frames, dialogs and widened scroll clips: Z, elevation,
 * outline clipping and transient state on a view, and a rectangular clip on a canvas.
 */
package viewclip

import android.graphics.Canvas
import android.view.View

object ViewClipHelper {
    fun setTranslationZ(view: View, z: Float) { view.translationZ = z }

    fun setElevation(view: View, elevation: Float) { view.elevation = elevation }

    fun setClipToOutline(view: View, clip: Boolean) { view.clipToOutline = clip }

    fun setHasTransientState(view: View, hasTransientState: Boolean) { view.setHasTransientState(hasTransientState) }

    /**
     * Callers save and restore the canvas around this clip.
     */
    fun clipCanvas(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        canvas.clipRect(left, top, right, bottom)
    }
}
