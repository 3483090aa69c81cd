package vpn.free.southvpn.netvpn.org

import api.ApiRequest
import api.Param
import api.ResultCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.User
import vpn.free.southvpn.netvpn.org.TestSupport.waitUntil
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.util.RC4Util

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val answers = ArrayList<String>()

    private fun send(key: String, vararg params: Param) {
        TestSupport.pointAtStub()
        val context = RuntimeEnvironment.getApplication()
        ApiRequest(key, context, object : ResultCallback {
            override fun onResult(key: String, result: String) {
                answers.add(result)
            }

            override fun onError(key: String, error: String, errorCode: Int) {
                answers.add("$errorCode $error")
            }
        }, *params).execute(context)
        waitUntil { answers.isNotEmpty() }
    }

    @Test
    fun rc4MatchesThePublishedVector() {
        // Key "Key", plaintext "Plaintext": BB F3 16 E8 D9 40 AF 0A D3
        assertEquals("u/MW6NlArwrT", RC4Util.encrypt("Plaintext", "Key"))
        assertEquals("Plaintext", RC4Util.decrypt("u/MW6NlArwrT", "Key"))
    }

    @Test
    fun requestGoesThroughBothInterceptorsToTheStubAndBack() {
        send("login", Param("username", "demo"), Param("password", "123456"))
        assertEquals("demo", RetrofitClient.data(answers[0], User::class.java)!!.username)

        answers.clear()
        send("login", Param("username", "demo"), Param("password", "wrong"))
        assertEquals("402 账号或密码错误", answers[0])
    }
}
