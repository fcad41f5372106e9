/*
 * Holds the application context, set up in StoreApplication.attachBaseContext before anything else
 * starts.
 */
package env

import android.content.Context

object AppEnv {
    @Volatile
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context
    }
}
