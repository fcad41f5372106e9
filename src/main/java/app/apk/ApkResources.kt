/*
 * Exposes the toast icon's drawable resource id from res.R.
 */
package app.apk

import res.R

object ApkResources {
    val toastIcon: Int get() = R.drawable.toast_icon
}
