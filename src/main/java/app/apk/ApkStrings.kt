/*
 * Exposes the alert_close string resource id from res.R.
 */
package app.apk

import res.R

object ApkStrings {
    val alertClose: Int get() = R.string.alert_close
}
