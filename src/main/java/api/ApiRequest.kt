/*
 * Runs one server call on a background coroutine and hands the outcome to a ResultCallback on the
 * main thread. execute fills the shared JSON body with the session token and the params. call then
 * picks the ApiService method by key and converts that body into the method's request type. The
 * answer's envelope decides between onResult and onError, and a key with no method gives null,
 * which reports as an error.
 */
package api

import android.content.Context
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import unnamed.ApiResponse
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.utils.SessionManager

/**
 * One API call by key. The request body is made from the session's token and the params; the
 * callback gets the answer on the main thread.
 */
class ApiRequest(
    private val key: String,
    context: Context,
    private val callback: ResultCallback,
    private vararg val params: Param
) {
    /**
     * Filled by execute; a second execute on the same instance adds the properties again, and
     * later values replace earlier ones of the same name.
     */
    private val body = JsonObject()

    /**
     * Converts the body into the type the ApiService method asks for, matching by gson's
     * snake-case policy, so "device_id" fills deviceId.
     */
    private inline fun <reified T> request(): T = RetrofitClient.gson.fromJson(body, T::class.java)

    fun execute(context: Context) {
        // With no saved user or no token, the token is left out; params come after it, so a param
        // named token would replace it.
        SessionManager.currentUser()?.token?.let { body.addProperty("token", it) }
        params.forEach { body.addProperty(it.key, it.value) }
        GlobalScope.launch(Dispatchers.IO) {
            val response: Response<out ApiResponse<*>>? = try {
                call()
            } catch (e: Exception) {
                // Any exception while building or sending ends here with code -1 and its message,
                // or the exception text when it has no message.
                withContext(Dispatchers.Main) { callback.onError(key, e.message ?: e.toString(), -1) }
                return@launch
            }
            val result = response?.body()
            withContext(Dispatchers.Main) {
                when {
                    // No parsed body: the HTTP message and status are reported, e.g. a 404 answer
                    // gives code 404; an unknown key gives the key itself and -1.
                    result == null -> callback.onError(key, response?.message() ?: key, response?.code() ?: -1)
                    // The envelope's own code decides, so an HTTP 200 carrying code 500 still goes
                    // to onError.
                    result.code != 200 -> callback.onError(key, result.msg ?: "", result.code)
                    else -> callback.onResult(key, RetrofitClient.gson.toJson(result))
                }
            }
        }
    }

    private suspend fun call(): Response<out ApiResponse<*>>? {
        // Built anew per call, so a base URL saved in between already applies.
        val api = RetrofitClient.service()
        return when (key) {
            "login" -> api.login(request = request())
            "register" -> api.register(request = request())
            "user_info" -> api.getUserInfo(request = request())
            "line_list" -> api.lineList(request = request())
            "receive" -> api.receive(request = request())
            "promotion" -> api.promotion(request = request())
            "upgrade" -> api.upgrade(request = request())
            "api_url_list" -> api.apiURLList(request = request())
            "connect_config" -> api.connectConfig(request = request())
            "lang_package" -> api.langPackage(request = request())
            "change_password" -> api.password(request = request())
            "package" -> api.`package`(request = request())
            "order_check" -> api.orderCheck(request = request())
            "order_create" -> api.orderCreate(request = request())
            "pay_type" -> api.payType(request = request())
            else -> null
        }
    }
}
