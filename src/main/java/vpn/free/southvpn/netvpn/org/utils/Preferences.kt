/*
 * Each call reopens the default shared preferences of context, which must be assigned before any
 * use; put writes asynchronously through apply, and a null value removes the key.
 */
package vpn.free.southvpn.netvpn.org.utils

import android.content.Context
import androidx.preference.PreferenceManager

// The app's default shared preferences, reachable without a context once App has set it.
object Preferences {
    lateinit var context: Context

    fun put(key: String, value: String?) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()

    fun get(key: String): String? = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
}
