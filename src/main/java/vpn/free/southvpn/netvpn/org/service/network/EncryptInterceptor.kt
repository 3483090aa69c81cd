/*
 * Encodes every non-empty POST body before it leaves the app. The JSON text is Base64-encoded,
 * then RC4-encrypted with a fixed key, and the result is sent as the new body, still labelled
 * JSON. Other methods and empty bodies pass through unchanged.
 */
package vpn.free.southvpn.netvpn.org.service.network

import android.util.Base64

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

import vpn.free.southvpn.netvpn.org.util.RC4Util

import kotlin.text.Charsets

class EncryptInterceptor : Interceptor {
    private val gson = Gson()
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val RC4_KEY = "RC4_KEY_PLACEHOLDER"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var newRequest = request
        if (request.method == "POST") {
            val originalBody = request.body
            // Writing the body into an okio Buffer is how its bytes are read out. A null body
            // leaves the buffer empty, so the request is sent unchanged.
            val buffer = Buffer()
            originalBody?.writeTo(buffer)
            val originalBodyString = buffer.readUtf8()
            if (originalBodyString.isNotEmpty()) {
                // NO_WRAP keeps the Base64 text on one line, so no line breaks enter the string
                // that is encrypted.
                val base64Encoded = Base64.encodeToString(originalBodyString.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val encryptedBase64String = RC4Util.encrypt(base64Encoded, RC4_KEY)
                val encryptedBody = encryptedBase64String.toRequestBody(JSON_MEDIA_TYPE)
                // newBuilder keeps the URL and headers, and only the body is replaced, with post()
                // keeping the method as POST.
                newRequest = request.newBuilder()
                    .post(encryptedBody)
                    .build()
            }
        }
        return chain.proceed(newRequest)
    }
}
