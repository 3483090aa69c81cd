/*
 * Helpers shared by the Robolectric tests: one ApiStubServer started on first use, a blocking
 * call() that sends a request through the app's own ApiRequest, session setup with login() and
 * home(), and view helpers that reach into includes and lists. Answers come back on other threads,
 * so every wait goes through waitUntil, which runs the main looper between checks. call() and
 * pointAtStub rewrite key_api_urls, so the app uses whichever base URL was set last.
 */
package vpn.free.southvpn.netvpn.org

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiRequest
import api.Param
import api.ResultCallback
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.ApiStubServer
import vpn.free.southvpn.netvpn.org.ui.MainActivity
import vpn.free.southvpn.netvpn.org.utils.Preferences
import vpn.free.southvpn.netvpn.org.utils.SessionManager

// One stub server for the test run; each test points the app's base URL at it.
val server: ApiStubServer by lazy { ApiStubServer().start() }

fun pointAtStub(url: String = server.url) = Preferences.put("key_api_urls", url)

// Runs the main looper until the condition holds: the answers arrive from other threads.
fun waitUntil(condition: () -> Boolean) {
    // Gives up after 10 seconds with an IllegalStateException reading "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping lets worker threads move on; idling then runs whatever they posted to the main
        // thread, such as result callbacks.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

// One request as the app sends it: the answer's JSON text, or "code message" for an error.
fun call(key: String, vararg params: Param, base: String = server.url): String {
    // The base URL stays written after the call. ApiTest's none/ base, for example, stays in place
    // for later requests until the next call or pointAtStub.
    pointAtStub(base)
    var answer: String? = null
    ApiRequest(key, RuntimeEnvironment.getApplication(), object : ResultCallback {
        override fun onResult(key: String, result: String) {
            answer = result
        }

        override fun onError(key: String, error: String, errorCode: Int) {
            // An error becomes code, space, message, for example "402 账号或密码错误".
            answer = "$errorCode $error"
        }
    }, *params).execute(RuntimeEnvironment.getApplication())
    // Blocks the test until either callback has run.
    waitUntil { answer != null }
    return answer!!
}

// A saved session as LoginActivity saves it; with no params, a new guest.
fun login(vararg params: Param) =
    SessionManager.save(RuntimeEnvironment.getApplication(), call("login", Param("device_id", "device" + System.nanoTime()), *params))

// MainActivity for a new session (a guest unless the params log in), once its user is loaded.
fun home(vararg login: Param): MainActivity {
    // Each login sends a new device id, so the stub makes a new guest every time; once a username
    // is given, the stub ignores the device id.
    login(*login)
    // The loading dialog closing is taken as the sign that the user has loaded.
    return start(MainActivity::class.java).also { waitUntil { !it.loadingDialog()!!.isShowing } }
}

/**
 * Presses the positive button of the latest dialog and fails if no dialog has been shown.
 */
fun confirm() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

/**
 * setup() takes the activity through create, start, resume and visible.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

// The view reached through the ids in turn (an include's id, then a view in it).
@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.view(vararg ids: Int): T = ids.fold(window.decorView as View) { v, id -> v.findViewById<View>(id)!! } as T

fun Activity.click(vararg ids: Int) = view<View>(*ids).performClick()

fun Activity.text(vararg ids: Int) = view<TextView>(*ids).text.toString()

/**
 * Each call removes the intent it returns, so a second call gives the next one started, or null.
 */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

fun Activity.opened(type: Class<*>) = assertEquals(type.name, started().component!!.className)

fun Activity.clickRow(position: Int, vararg ids: Int) {
    val list = view<RecyclerView>(*ids)
    waitUntil { (list.adapter?.itemCount ?: 0) > position }
    // Without a measure and layout at 1080 by 1920, the RecyclerView binds no view holders and
    // findViewHolderForAdapterPosition finds none. Rows past that height have no holder either.
    list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
