/*
 * The install channel: stored on first start (the given default unless one is already stored) and
 * read back for the request headers.
 */
package attribution

import android.content.Context

object InstallAttribution {
    private const val PREFS = "xile_appstore_attribution"
    private const val KEY_CHANNEL = "install_channel"

    fun saveAndGetInstallChannel(context: Context, defaultChannel: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_CHANNEL, null)
        if (!stored.isNullOrBlank()) return stored
        prefs.edit().putString(KEY_CHANNEL, defaultChannel).apply()
        return defaultChannel
    }

    fun getInstallChannel(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CHANNEL, null)
}
