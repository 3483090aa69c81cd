/*
 * Checks RC4Util against a fixed vector, then sends real ApiRequest round trips through call() to
 * the stub: a good login, an API error and a non-API 404.
 */
package vpn.free.southvpn.netvpn.org

import api.Param
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.User
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.util.RC4Util

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun rc4MatchesThePublishedVector() {
        // Key "Key", plaintext "Plaintext": BB F3 16 E8 D9 40 AF 0A D3
        assertEquals("u/MW6NlArwrT", RC4Util.encrypt("Plaintext", "Key"))
        // Decrypting the same text with the same key gives the plaintext back.
        assertEquals("Plaintext", RC4Util.decrypt("u/MW6NlArwrT", "Key"))
    }

    @Test
    fun requestGoesThroughBothInterceptorsToTheStubAndBack() {
        // call returns the answer's data as JSON text, which RetrofitClient.data maps to a User.
        val answer = call("login", Param("username", "demo"), Param("password", "123456"))
        assertEquals("demo", RetrofitClient.data(answer, User::class.java)!!.username)
        // The stub's ApiError 402 comes back from call as code, space, message.
        assertEquals("402 账号或密码错误", call("login", Param("username", "demo"), Param("password", "wrong")))
        // an answer that is not the API's keeps its status
        assertEquals("404 Not Found", call("login", base = server.url + "none/"))
    }
}
