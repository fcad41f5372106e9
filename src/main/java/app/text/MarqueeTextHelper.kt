/*
 * Forwards marquee start, stop, reset and host attachment to MarqueeTextView. For a plain
 * TextView, setMarqueeText and resetMarquee do nothing, so callers need not check the type.
 */
package app.text

import android.view.View
import android.widget.TextView
import com.sydavex.appstore.ui.common.MarqueeTextView

object MarqueeTextHelper {
    /**
     * If no text is passed, the view's current text is restarted or kept.
     */
    fun setMarqueeText(view: TextView, active: Boolean, text: CharSequence = view.text) {
        (view as? MarqueeTextView)?.let {
            if (active) it.startMarquee(text) else it.stopMarquee(text)
        }
    }

    fun attachMarquee(view: MarqueeTextView, host: View) {
        view.attachHost(host)
    }

    fun resetMarquee(view: TextView) {
        (view as? MarqueeTextView)?.resetMarquee()
    }
}
