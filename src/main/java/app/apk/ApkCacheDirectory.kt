/*
 * Exposes the dialog theme's style resource id from res.R.
 */
package app.apk

import res.R

object ApkCacheDirectory {
    val dialogTheme: Int get() = R.style.DialogTheme
}
