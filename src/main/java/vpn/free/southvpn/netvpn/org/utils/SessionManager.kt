/*
 * Answers are unwrapped with RetrofitClient.data and kept as JSON text. currentUser and
 * currentServer parse that text again on every call, so nothing is cached and a new save shows at
 * once.
 */
package vpn.free.southvpn.netvpn.org.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import unnamed.User
import vpn.free.southvpn.netvpn.org.model.ConnectConfig
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient

/**
 * The session: the user kept as JSON under "key_user" and the server config under
 * "key_connect_config", both in Preferences, so that clearing them ends the session.
 */
object SessionManager {
    private val gson = RetrofitClient.gson

    // A login, register or password change answer: its fields go over the saved user's.
    fun save(context: Context, result: String) {
        // The merge starts from the saved user, or an empty User when none is saved. Each
        // top-level field of the answer replaces its namesake, and fields the answer lacks keep
        // their saved values.
        val user = gson.toJsonTree(currentUser() ?: User()).asJsonObject
        // An answer whose data is null fails the !! with a NullPointerException, and data that is
        // not a JSON object fails asJsonObject.
        RetrofitClient.data(result)!!.asJsonObject.entrySet().forEach { user.add(it.key, it.value) }
        Preferences.put("key_user", user.toString())
    }

    // A "user_info" or "receive" answer: the whole user.
    fun saveUserInfo(context: Context, result: String) = Preferences.put("key_user", RetrofitClient.data(result).toString())

    fun saveServer(result: String) = Preferences.put("key_connect_config", RetrofitClient.data(result).toString())

    fun currentUser(): User? = Preferences.get("key_user")?.let { gson.fromJson(it, User::class.java) }

    fun currentServer(): ConnectConfig? = Preferences.get("key_connect_config")?.let { gson.fromJson(it, ConnectConfig::class.java) }

    // After the preferences are cleared: drops the language pack and choice still held in memory.
    fun logOff() = LanguageManager.init()

    // Ends the saved session; the next start asks for a login.
    fun logout() = Preferences.put("key_user", null)

    fun screenWidth(context: Context) = context.resources.displayMetrics.widthPixels

    /**
     * Any failure, such as a missing asset, yields null; use closes the stream whether or not
     * decoding succeeds.
     */
    fun loadFlag(context: Context, path: String): Bitmap? =
        try { context.assets.open(path).use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
}
