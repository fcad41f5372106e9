/*
 * UI test support: hosts a view full-screen inside a TvScreenScaler in a Robolectric activity,
 * builds catalogue apps, and reads what a view tree shows.
 */
package com.sydavex.appstore.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cache.AppStorePrefs
import app.store2.StoreApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The qualifiers of a 1920x1080 TV display. */
const val TV = "w1920dp-h1080dp-land-television-mdpi"

val activity: Activity get() = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Puts [view] on the activity's screen and lays it out. */
fun <T : View> Activity.host(view: T): T {
    setContentView(TvScreenScaler(this).apply { setContent(view) })
    idle()
    return view
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs(activity: Activity) = AppStorePrefs(activity)

fun storeApp(id: String, name: String = "应用$id", versionCode: Long = 1) = StoreApp(
    id, name, "com.example.$id", "$name 标语", "", "1.0", versionCode, 0, "", "", "", "", "", 4.5f, "", emptyList(), ""
)

fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

/** Texts of the TextViews shown (visible up to the root) under this view. */
fun View.shownTexts(): List<String> = all(TextView::class.java).filter { it.isShown }.map { it.text.toString() }
