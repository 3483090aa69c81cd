package vpn.free.southvpn.netvpn.org

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.ApiStubServer
import vpn.free.southvpn.netvpn.org.utils.Preferences

// One stub server for the test run; each test points the app's base URL at it.
object TestSupport {
    val server: ApiStubServer by lazy { ApiStubServer().start() }

    fun pointAtStub() = Preferences.put("key_api_urls", server.url)

    // Runs the main looper until the condition holds: the answers arrive from other threads.
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
