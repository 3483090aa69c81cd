/*
 * Drives LoginActivity from a fresh start against ApiStubServer. It covers the form, a failed and
 * a good login, a saved session that skips the form, a guest tied to the device's ANDROID_ID who
 * then registers, and a newer-version prompt. setUp writes the stub's URL before any activity
 * starts, because LoginActivity sends its start-up requests as soon as it is created.
 */
package vpn.free.southvpn.netvpn.org

import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import api.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.User
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.ui.*
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.SessionManager

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        pointAtStub()
    }

    /**
     * The form shows only after the start-up requests finish, so every test waits for llForm
     * before typing.
     */
    private fun form() = start(LoginActivity::class.java).also { waitUntil { it.view<View>(R.id.llForm).isVisible } }

    private fun LoginActivity.fill(account: String, password: String) {
        view<EditText>(R.id.etAccount).setText(account)
        view<EditText>(R.id.etPassword).setText(password)
    }

    @Test
    fun startShowsTheLoginForm() {
        val activity = form()
        // What the first screen shows (the README's start command prints it).
        listOf(R.id.etAccount, R.id.etPassword, R.id.tvLogin, R.id.tvGuest).forEach {
            val field = activity.view<android.widget.TextView>(it)
            // An empty field prints its hint instead of its text.
            println(field.text.ifEmpty { field.hint })
        }
        // By now start-up has loaded the language pack, zh then en, and saved the connect config,
        // whose service link points at the stub.
        assertEquals(listOf("zh", "en"), LanguageManager.languages.map { it.code })
        assertEquals(server.url + "service", SessionManager.currentServer()!!.service)

        activity.fill("demo", "")
        activity.click(R.id.tvLogin)
        // An empty password is refused on the spot with this toast, and no progress dialog is left
        // showing.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.progressDialog()!!.isShowing)
    }

    @Test
    fun loginOpensMainAndTheSessionSkipsTheFormNextTime() {
        val activity = form()
        activity.fill("demo", "wrong")
        activity.click(R.id.tvLogin)
        // A failed login toasts the server's message without its code.
        waitUntil { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        activity.fill("demo", "123456")
        activity.click(R.id.tvLogin)
        // Success saves the session, finishes this page and opens MainActivity.
        waitUntil { activity.isFinishing }
        activity.opened(MainActivity::class.java)
        assertEquals("demo", SessionManager.currentUser()!!.username)

        val restart = start(LoginActivity::class.java)
        // With a session saved, a new LoginActivity finishes without ever showing the form.
        waitUntil { restart.isFinishing }
        assertFalse(restart.view<View>(R.id.llForm).isVisible)
    }

    @Test
    fun guestKeepsItsDeviceUserAndRegisters() {
        val activity = form()
        activity.click(R.id.tvGuest)
        waitUntil { activity.isFinishing }
        val guest = SessionManager.currentUser()!!
        // register_state 0 marks a guest.
        assertEquals(0, guest.registerState)
        // The stub keeps one guest per device id. Logging in again with the same ANDROID_ID, or an
        // empty string when it is unset, returns the same guest name.
        val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        assertEquals(guest.username, RetrofitClient.data(call("login", Param("device_id", deviceId)), User::class.java)!!.username)

        val main = start(MainActivity::class.java)
        // Only a guest sees the register link on the my tab.
        main.click(R.id.layoutMy, R.id.tvToReg)
        main.opened(RegisterActivity::class.java)
        val register = start(RegisterActivity::class.java)
        val name = "user" + System.nanoTime()
        register.view<EditText>(R.id.etAccount).setText(name)
        register.view<EditText>(R.id.etPassword1).setText("pw1")
        register.view<EditText>(R.id.etPassword2).setText("pw2")
        register.click(R.id.tvRegister)
        // Mismatched passwords are refused locally with this toast.
        assertEquals("输入的密码不一致", ShadowToast.getTextOfLatestToast())
        register.view<EditText>(R.id.etPassword2).setText("pw1")
        register.click(R.id.tvRegister)
        waitUntil { register.isFinishing }
        // Registering turns the same account into a named one, and state 1 and the new name are
        // saved.
        assertEquals(1, SessionManager.currentUser()!!.registerState)
        assertEquals(name, SessionManager.currentUser()!!.username)
        val reopened = start(MainActivity::class.java)
        // For a registered user, a reopened main page hides the register link and shows the
        // password row.
        assertFalse(reopened.view<View>(R.id.layoutMy, R.id.tvToReg).isVisible)
        assert(reopened.view<View>(R.id.layoutMy, R.id.flPassword).isVisible)
        assertEquals(name, RetrofitClient.data(call("login", Param("username", name), Param("password", "pw1")), User::class.java)!!.username)
    }

    @Test
    fun newerVersionOffersItsLink() {
        val app = RuntimeEnvironment.getApplication()
        // versionCode 0 lets the upgrade answer through, since the stub returns it only for a
        // version greater than the one in the request.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 0
        val activity = start(LoginActivity::class.java)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the dialog is accepted the form still shows, and the started intent carries the
        // download link as its data.
        waitUntil { activity.view<View>(R.id.llForm).isVisible }
        assertEquals(server.url + "download/app.apk", activity.started().dataString)
    }
}
