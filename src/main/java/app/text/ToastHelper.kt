/*
 * Shows a custom toast: a rounded dark box near bottom center with an optional icon and bold white
 * text, sized by TvScreenScaler.calculateScale for the current display. If building or showing it
 * throws, a standard text toast with the same message and duration is shown instead.
 * showPlainToast adds the toast icon on API 21 and above.
 */
package app.text

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import app.apk.ApkResources
import com.sydavex.appstore.ui.TvScreenScaler
import kotlin.math.round

object ToastHelper {
    fun showToast(context: Context, message: String, @DrawableRes iconRes: Int? = null, duration: Int = Toast.LENGTH_SHORT) {
        runCatching {
            // Uses the application context when one is available and falls back to the given
            // context otherwise.
            val app = context.applicationContext ?: context
            val toast = Toast(app)
            val metrics = app.resources.displayMetrics
            val actualWidth = metrics.widthPixels.toFloat()
            val actualHeight = metrics.heightPixels.toFloat()
            val scale = TvScreenScaler.calculateScale(actualWidth.toInt(), actualHeight.toInt())

            val box = LinearLayout(app)
            box.orientation = LinearLayout.HORIZONTAL
            box.gravity = Gravity.CENTER_VERTICAL
            // Each size is the design value times scale, rounded, then held to a minimum. For
            // example, at scale 0.3 the padding is 40 × 0.3 = 12, which is raised to 16, while at
            // scale 1 it stays 40.
            val paddingH = round(40f * scale).toInt().coerceAtLeast(16)
            val paddingV = round(22f * scale).toInt().coerceAtLeast(10)
            val bg = GradientDrawable()
            bg.setColor(Color.argb(220, 15, 23, 42))
            bg.cornerRadius = 32f * scale
            box.background = bg
            // Right padding is 10% larger than left, so 40 becomes 44.
            box.setPadding(paddingH, paddingV, (paddingH * 1.1f).toInt(), paddingV)

            iconRes?.let {
                val iconSize = round(34f * scale).toInt().coerceAtLeast(16)
                val iconMargin = round(scale * 14f).toInt().coerceAtLeast(6)
                val iconView = ImageView(app)
                iconView.setImageResource(it)
                val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
                iconParams.rightMargin = iconMargin
                box.addView(iconView, iconParams)
            }

            val messageView = TextView(app)
            messageView.text = message
            messageView.setTextColor(Color.WHITE)
            // Size is in raw pixels rather than sp, so it follows the scale directly, with a floor
            // of 14 pixels.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (28f * scale).coerceAtLeast(14f))
            messageView.typeface = Typeface.DEFAULT_BOLD
            messageView.setIncludeFontPadding(false)
            box.addView(messageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Offset from the bottom edge, because gravity includes BOTTOM.
            val yOffset = round(scale * 55f).toInt().coerceAtLeast(20)
            toast.view = box
            toast.duration = duration
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
            toast.show()
        }.onFailure {
            Toast.makeText(context, message, duration).show()
        }
    }

    fun showPlainToast(context: Context, message: String, duration: Int = Toast.LENGTH_LONG) {
        // The icon is passed only on Lollipop and later; older versions get a text-only toast.
        showToast(context, message, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ApkResources.toastIcon else null, duration)
    }
}
