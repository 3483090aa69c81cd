/*
 * Robolectric tests that drive MainActivity and its pages through the TestSupport helpers against
 * the shared ApiStubServer, checking toasts, saved preferences and started intents. Each test
 * builds its own session with home() or login(). Answers arrive on other threads, so waitUntil
 * runs the main looper until the expected state shows.
 */
package vpn.free.southvpn.netvpn.org

import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.preference.PreferenceManager
import api.Param
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import vpn.free.southvpn.netvpn.org.model.Order
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.ui.*
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.Preferences
import vpn.free.southvpn.netvpn.org.utils.SessionManager

// The buy tab, the password, the language, quitting and the tabs.
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun orderNeedsBothChoicesAndOpensItsPayPage() {
        val main = home()
        main.click(R.id.tvTabBuy)
        main.click(R.id.layoutBuy, R.id.tvPay)
        // With neither a package nor a pay type picked, tapping pay is refused with this toast.
        assertEquals("请选择套餐和支付方式", ShadowToast.getTextOfLatestToast())
        // Row 0 of the goods list and row 1 of the pay types are picked; clickRow waits for each
        // list to load first.
        main.clickRow(0, R.id.layoutBuy, R.id.rvGoods)
        main.clickRow(1, R.id.layoutBuy, R.id.rvPayType)
        main.click(R.id.layoutBuy, R.id.tvPay)
        // The order number reaches key_last_order only after order_create answers on another
        // thread, hence the wait.
        waitUntil { Preferences.get("key_last_order") != null }
        assertEquals(server.url + "pay?order=" + Preferences.get("key_last_order"), main.started().getStringExtra("url"))
    }

    @Test
    fun paidOrderReloadsTheUser() {
        val main = home()
        // The order is created straight through the API, with no pay page involved. Goods 1 and
        // pay type card must both exist in the stub data, or order_create fails with 400.
        val order = RetrofitClient.data(call("order_create", Param("goods_id", "1"), Param("pay_type", "card")), Order::class.java)!!
        Preferences.put("key_last_order", order.orderNo)
        // markPaid adds the package's days onto the owner's time, counted from now if the account
        // had already expired.
        server.markPaid(order.orderNo!!)
        // The test relies on this tap to check key_last_order and reload the user. The wait below
        // ends only once the saved user has more than 30 * 86400 = 2,592,000 seconds left.
        main.click(R.id.layoutMy, R.id.tvBuy)
        waitUntil { SessionManager.currentUser()!!.remainingSeconds!! > 30 * 86400 }
        // The buy tab's time line is text b18 followed directly by the expire string, with no
        // separator.
        waitUntil { main.text(R.id.layoutBuy, R.id.tvTime) == LanguageManager.getText("b18") + SessionManager.currentUser()!!.expire }
    }

    @Test
    fun changedPasswordKeepsTheSession() {
        val main = home()
        main.click(R.id.layoutMy, R.id.tvPassword)
        // home() without params makes a guest, and a guest tapping password gets toast b15.
        assertEquals(LanguageManager.getText("b15"), ShadowToast.getTextOfLatestToast())
        val name = "user" + System.nanoTime()
        // Registering through the API turns this guest into a named user with password old; save
        // merges the answer, including its new token, into the saved session.
        SessionManager.save(main, call("register", Param("username", name), Param("password", "old")))
        main.click(R.id.layoutMy, R.id.tvPassword)
        main.opened(ChangePasswordActivity::class.java)

        val page = start(ChangePasswordActivity::class.java)
        // etPassword1 gets bad and the other two get new.
        listOf(R.id.etPassword1, R.id.etPassword2, R.id.etPassword3).zip(listOf("bad", "new", "new")).forEach { (id, text) -> page.view<EditText>(id).setText(text) }
        page.click(R.id.tvChange)
        // The server refuses the wrong old password with 402, and the page toasts its message.
        waitUntil { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        page.view<EditText>(R.id.etPassword1).setText("old")
        page.click(R.id.tvChange)
        // The page finishes only on success.
        waitUntil { page.isFinishing }
        // The stub revokes every earlier token on change_password, so this passes only if the app
        // kept its session working after the change.
        assert(call("user_info").contains(name))
        assertEquals("402 账号或密码错误", call("login", Param("username", name), Param("password", "old")))
        assert(call("login", Param("username", name), Param("password", "new")).contains(name))
    }

    @Test
    fun chosenLanguageAppliesAndHolds() {
        login()
        // Saves the pack where LanguageManager.init reads it, then loads it into memory.
        Preferences.put("key_lang_package", RetrofitClient.data(call("lang_package")).toString())
        LanguageManager.init()
        val page = start(LanguageActivity::class.java)
        // Rows follow the pack's order, which LoginTest shows is zh then en, so row 1 picks en and
        // the title changes at once.
        page.clickRow(1, R.id.rvLang)
        assertEquals("Language", page.text(R.id.tvTitle))
        // Re-reading Preferences drops whatever was held only in memory, so the English tab label
        // proves the choice was persisted, not just applied.
        LanguageManager.init()
        assertEquals("Home", start(MainActivity::class.java).text(R.id.tvTabHome))
    }

    @Test
    fun quitKeepsOnlyTheApiUrlsAndClearEndsTheSession() {
        val main = home()
        main.click(R.id.layoutMy, R.id.tvClear)
        // Once confirmed, clearing empties the saved preferences, so the saved user disappears.
        confirm()
        waitUntil { SessionManager.currentUser() == null }
        // A fresh session is needed because clear removed it; quit is then confirmed the same way.
        login()
        main.click(R.id.layoutMy, R.id.flQuit)
        confirm()
        waitUntil { main.isFinishing }
        main.opened(LoginActivity::class.java)
        // Only key_api_urls, written by call and pointAtStub, is left. MMKV keeps its data in a
        // separate preferences file named mmkv.default, so its keys are not counted here.
        assertEquals(setOf("key_api_urls"), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).all.keys)
    }

    @Test
    fun tabsShowOneAtATime() {
        val main = home()
        main.click(R.id.tvTabMy)
        assertEquals(listOf(false, false, true), listOf(R.id.layoutHome, R.id.layoutBuy, R.id.layoutMy).map { main.view<View>(it).isVisible })
        assertEquals(listOf(false, false, true), listOf(R.id.tvTabHome, R.id.tvTabBuy, R.id.tvTabMy).map { main.view<View>(it).isSelected })
        // The buy link on the my tab switches tabs the same way as the tab bar: one layout visible
        // and its tab selected.
        main.click(R.id.layoutMy, R.id.tvBuy)
        assertEquals(listOf(false, true, false), listOf(R.id.layoutHome, R.id.layoutBuy, R.id.layoutMy).map { main.view<View>(it).isVisible })
        assertEquals(listOf(false, true, false), listOf(R.id.tvTabHome, R.id.tvTabBuy, R.id.tvTabMy).map { main.view<View>(it).isSelected })
    }
}
