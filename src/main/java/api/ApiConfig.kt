/*
 * Chooses the server for every call: the saved list first, and the built-in string resource
 * otherwise.
 */
package api

import vpn.free.southvpn.netvpn.org.R
import vpn.free.southvpn.netvpn.org.utils.Preferences

object ApiConfig {
    // The first saved "key_api_urls" entry, else the api_base_url setting.
    fun getBaseUrl(): String =
        Preferences.get("key_api_urls")?.split(",")?.firstOrNull { it.isNotBlank() }
            ?: Preferences.context.getString(R.string.api_base_url)
}
