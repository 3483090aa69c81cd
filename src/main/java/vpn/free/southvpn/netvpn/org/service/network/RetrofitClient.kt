/*
 * Holds the shared Gson and OkHttp client and builds the Retrofit service from the current base
 * URL; callers also use it to pull "data" out of answer text.
 */
package vpn.free.southvpn.netvpn.org.service.network

import api.ApiConfig
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The API client: every body goes out through EncryptInterceptor and comes back through DecryptInterceptor.
object RetrofitClient {
    /**
     * This snake-case policy governs request bodies, answers and the data helpers alike.
     */
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /**
     * OkHttp runs interceptors in the order added on the way out and in reverse on the way back,
     * so DecryptInterceptor sees the answer before EncryptInterceptor.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(EncryptInterceptor())
        .addInterceptor(DecryptInterceptor())
        .build()

    // The "data" of an answer's JSON text, as such or as the given type.
    fun data(result: String): JsonElement? = JsonParser.parseString(result).asJsonObject.get("data")

    /**
     * A missing "data" gives null rather than an error, since gson returns null for a null
     * element.
     */
    fun <T> data(result: String, type: Class<T>): T? = gson.fromJson(data(result), type)

    // Built for the current base URL, which changes once "api_url_list" is saved.
    fun service(): ApiService = Retrofit.Builder()
        .baseUrl(ApiConfig.getBaseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)
}
