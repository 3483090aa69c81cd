/*
 * Turns one line's connection settings into the JSON text the engine reads, and gives null when
 * there is no host.
 */
package config

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine's config for one line: server, port, the user's key, the option the caller gives and
 * the routing mode (1 global, 2 rule-based, 3 per-app with the apps chosen in AppActivity).
 */
class ConfigBuilder {
    fun build(host: String?, port: Int, appKey: String?, option: Int, mode: Int): String? {
        if (host.isNullOrEmpty()) return null
        // A null appKey leaves "key" out, since org.json drops a null put.
        val config = JSONObject()
            .put("server", host)
            .put("port", port)
            .put("key", appKey)
            .put("option", option)
            .put("mode", mode)
        // Only mode 3 adds the apps saved by AppActivity; nothing saved gives an empty array, e.g.
        // "mode":3,"apps":[].
        if (mode == 3) config.put("apps", JSONArray(MMKV.defaultMMKV().decodeStringSet("pref_allowed_apps") ?: emptySet<String>()))
        return config.toString()
    }
}
