/*
 * init rebuilds every field from Preferences, so Preferences.context must be set first. A choice
 * made with applyLanguage lives only in memory; only one written by persistLanguage survives the
 * next init.
 */
package vpn.free.southvpn.netvpn.org.utils

import model.LanguageItem
import vpn.free.southvpn.netvpn.org.model.Locale
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient

// The languages and texts of the saved "lang_package" answer, in the language chosen last.
object LanguageManager {
    var languages: List<LanguageItem> = emptyList()
    private var texts: Map<String, Map<String, String>> = emptyMap()
    private var current: String? = null

    fun init() {
        val locale = Preferences.get("key_lang_package")?.let { RetrofitClient.gson.fromJson(it, Locale::class.java) }
        languages = locale?.languages ?: emptyList()
        texts = locale?.texts ?: emptyMap()
        current = Preferences.get("key.language") ?: languages.firstOrNull()?.code
    }

    /**
     * A key missing from the current language, or any key when no pack is loaded, comes back
     * unchanged: getText("b18") gives "b18".
     */
    fun getText(key: String): String = texts[current]?.get(key) ?: key

    fun applyLanguage(code: String) {
        current = code
    }

    fun persistLanguage(code: String) = Preferences.put("key.language", code)
}
