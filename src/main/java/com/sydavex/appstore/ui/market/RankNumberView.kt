/*
 * The rank number at the start of a ranking row, centred in its box; the hero (rank 1) row shows
 * it larger.
 */
package com.sydavex.appstore.ui.market

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import app.ui.style.ViewShaker

class RankNumberView(context: Context) : TextView(context) {
    var isHero = false
        set(value) { field = value; ViewShaker.styleTextView(this, if (value) 48f else 36f, Color.WHITE, true) }
    var rank = 1
        set(value) { field = value; text = value.toString() }

    init {
        gravity = Gravity.CENTER
        isHero = false
        rank = 1
    }
}
