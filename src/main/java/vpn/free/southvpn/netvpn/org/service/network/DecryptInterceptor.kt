/*
 * Turns each encoded response body back into JSON for the layers above. The body text is
 * RC4-decrypted with a fixed key, then Base64-decoded and read as UTF-8, which mirrors in reverse
 * order the steps EncryptInterceptor applies to requests. A body that fails to decode is passed on
 * as it arrived.
 */
package vpn.free.southvpn.netvpn.org.service.network

import android.util.Base64

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import vpn.free.southvpn.netvpn.org.util.RC4Util

import kotlin.text.Charsets

class DecryptInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val responseBody = response.body
        if (responseBody != null) {
            // string() reads the whole body into memory and can be called only once, so every path
            // below builds a fresh body from bodyString.
            val bodyString = responseBody.string()
            try {
                if (bodyString.isNotEmpty()) {
                    val decryptedText = RC4Util.decrypt(bodyString, "RC4_KEY_PLACEHOLDER")
                    val decodeText = Base64.decode(decryptedText, Base64.NO_WRAP)
                    val decryptedBody = String(decodeText, Charsets.UTF_8)
                    // The new body is always labelled JSON, whatever content type the server sent.
                    val newBody = decryptedBody.toResponseBody("application/json; charset=utf-8".toMediaType())
                    return response.newBuilder()
                        .body(newBody)
                        .build()
                }
            } catch (e: Exception) {
                // Any failure, such as text that is not valid Base64, is only logged, and control
                // then falls through to return the original text.
                e.printStackTrace()
            }
            // string() has used up the body, so it goes on unchanged as a new one.
            return response.newBuilder().body(bodyString.toResponseBody(responseBody.contentType())).build()
        }

        // Reached only when the response has no body.
        return response
    }
}
