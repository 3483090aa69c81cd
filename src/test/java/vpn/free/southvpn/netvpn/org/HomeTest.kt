/*
 * Each test opens MainActivity through home() and checks one part of the home or my tab against
 * ApiStubServer. VpnController here changes status at once on connect and stop (2 connected, 3
 * stopped). MMKV keeps its values in shared preferences, so tests can set the chosen line and read
 * the routing choices directly.
 */
package vpn.free.southvpn.netvpn.org

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.view.isVisible
import api.Param
import com.tencent.mmkv.MMKV
import com.youth.banner.Banner
import config.ConfigBuilder
import core.VpnController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import promo.BannerItem
import vpn.free.southvpn.netvpn.org.model.LineBean
import vpn.free.southvpn.netvpn.org.ui.*
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.SessionManager
import java.time.Duration

// MainActivity's home and my tabs, against the stub and the engine stand-in.
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so connecting needs no system dialog unless a test sets an Intent.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Gives the resource id the view's background came from; it tells the states of the connect
     * and mode buttons apart.
     */
    private fun MainActivity.image(vararg ids: Int) = shadowOf(view<View>(*ids).background).createdFromResId

    @Test
    fun accountShowsAndTheCountdownEndStopsTheTunnel() {
        val main = home()
        val user = SessionManager.currentUser()!!
        assertEquals(user.username, main.text(R.id.layoutMy, R.id.tvUser))
        assertEquals(user.expire, main.text(R.id.layoutMy, R.id.tvTime))
        // The check needs the new guest's time left to be between 59 and 60 minutes, so the
        // countdown starts with 00:59:.
        assert(main.text(R.id.layoutHome, R.id.tvTipTime).startsWith("00:59:"))
        // Connecting straight through the controller brings the status to 2 without any tap.
        VpnController.getInstance().connect("{}")
        // Advancing the main looper's clock by an hour runs the countdown out. The app must then
        // stop the tunnel, leaving status 3, and show b17 in place of the time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertEquals(3, VpnController.getInstance().status)
        assertEquals(LanguageManager.getText("b17"), main.text(R.id.layoutHome, R.id.tvTipTime))
    }

    @Test
    fun chosenLineConnectsAndASecondTapStops() {
        // This test logs in as demo; for this user the countdown tip stays hidden.
        val main = home(Param("username", "demo"), Param("password", "123456"))
        assertFalse(main.view<View>(R.id.layoutHome, R.id.tvTipTime).isVisible)
        // With no line saved yet, the first tap opens the line list instead of connecting.
        main.click(R.id.layoutHome, R.id.ivConn)
        main.opened(LineActivity::class.java)
        val lines = start(LineActivity::class.java)
        // The line list reuses the rvLang id; picking row 1 saves that line and closes the page.
        lines.clickRow(1, R.id.rvLang)
        assert(lines.isFinishing)

        main.click(R.id.layoutHome, R.id.ivConn)
        // btn_fb marks connected; the wait covers whatever asynchronous work connecting needs.
        waitUntil { main.image(R.id.layoutHome, R.id.ivConn) == R.mipmap.btn_fb }
        assertEquals("日本 01", main.text(R.id.layoutHome, R.id.tvSelectLine))
        // The config handed to connect is JSON built from the chosen line and the user: its host,
        // the port as a number, and the user's appKey as key.
        val config = JSONObject(VpnController.getInstance().config)
        assertEquals("jp1.example.net", config.getString("server"))
        assertEquals(8443, config.getInt("port"))
        assertEquals(SessionManager.currentUser()!!.appKey, config.getString("key"))
        // Tapping while connected stops the tunnel, and the button goes back to btn_home.
        main.click(R.id.layoutHome, R.id.ivConn)
        waitUntil { main.image(R.id.layoutHome, R.id.ivConn) == R.mipmap.btn_home }

        // a refused VPN permission resets the button
        ShadowVpnService.setPrepareResult(Intent())
        main.click(R.id.layoutHome, R.id.ivConn)
        // Once the loading dialog closes, the button shows conning while the permission screen is
        // pending.
        waitUntil { !main.loadingDialog()!!.isShowing }
        assertEquals(R.mipmap.conning, main.image(R.id.layoutHome, R.id.ivConn))
        // Answering the permission intent with RESULT_CANCELED puts the button back and leaves the
        // tunnel stopped.
        shadowOf(main).receiveResult(main.started(), Activity.RESULT_CANCELED, null)
        assertEquals(R.mipmap.btn_home, main.image(R.id.layoutHome, R.id.ivConn))
        assertEquals(3, VpnController.getInstance().status)
    }

    @Test
    fun withNoTimeLeftOnlyAFreeLineConnects() {
        // expired is the stub data's user with no time left.
        val main = home(Param("username", "expired"), Param("password", "123456"))
        // The chosen line is saved directly under its MMKV key. This one, with last field 2, is
        // refused; the one below, with last field 1, is accepted.
        MMKV.defaultMMKV().encode("pref_select_line", LineBean("192.0.2.21", "jp1.example.net", "8443", "日本 01", "jp", 2))
        main.click(R.id.layoutHome, R.id.ivConn)
        // The refusal moves to the buy tab with toast b28 and never connects.
        waitUntil { main.view<View>(R.id.layoutBuy).isVisible }
        assertEquals(LanguageManager.getText("b28"), ShadowToast.getTextOfLatestToast())
        assertEquals(3, VpnController.getInstance().status)

        MMKV.defaultMMKV().encode("pref_select_line", LineBean("192.0.2.11", "us1.example.net", "443", "美国 01", "us", 1))
        main.click(R.id.layoutHome, R.id.ivConn)
        waitUntil { VpnController.getInstance().status == 2 }
        // a refresh with no time left keeps the free line up
        main.refreshTexts()
        assertEquals(2, VpnController.getInstance().status)
        // The controller is one static instance, so it is stopped here and later tests begin at
        // status 3.
        VpnController.getInstance().stop()
    }

    @Test
    fun routingModesAreKeptAndStopTheTunnelFirst() {
        val main = home()
        // Part mode is saved as "2" and turns global mode off on the controller; bg_sj marks the
        // selected mode.
        main.click(R.id.layoutHome, R.id.tvModePart)
        assertEquals("2", MMKV.defaultMMKV().decodeString("pref_routing_mode"))
        assertFalse(VpnController.getInstance().isGlobalMode)
        assertEquals(R.drawable.bg_sj, main.image(R.id.layoutHome, R.id.tvModePart))

        VpnController.getInstance().connect("{}")
        // With the tunnel up, global mode is not applied until the dialog is confirmed, so "2" is
        // still saved.
        main.click(R.id.layoutHome, R.id.tvModeGlobal)
        assertEquals("2", MMKV.defaultMMKV().decodeString("pref_routing_mode"))
        confirm()
        // After confirming, "1" is saved and the tunnel has been stopped.
        waitUntil { MMKV.defaultMMKV().decodeString("pref_routing_mode") == "1" }
        assertEquals(3, VpnController.getInstance().status)

        main.click(R.id.layoutHome, R.id.tvModeApp)
        main.opened(AppActivity::class.java)
        // Installs one package so that the app list has a row to pick.
        val app = ApplicationInfo().apply { packageName = "org.example.browser" }
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app })
        start(AppActivity::class.java).clickRow(0, R.id.rvLang)
        // Picking row 0 saves that package as the only allowed app.
        assertEquals(setOf(app.packageName), MMKV.defaultMMKV().decodeStringSet("pref_allowed_apps"))
        // The built JSON's apps array holds the saved package even though build is given no app
        // list.
        assertEquals(app.packageName, JSONObject(ConfigBuilder().build("h", 1, "k", 0, 3)!!).getJSONArray("apps")[0])
    }

    @Test
    fun freeTimeIsTakenOnce() {
        val main = home()
        val before = SessionManager.currentUser()!!.remainingSeconds!!
        // The stub adds receive_seconds to the account's time and marks it as having received.
        main.click(R.id.layoutHome, R.id.tvReceive)
        waitUntil { ShadowToast.getTextOfLatestToast() == LanguageManager.getText("b29") }
        // The check needs more than 7000 seconds added.
        assert(SessionManager.currentUser()!!.remainingSeconds!! > before + 7000)
        // Receiving on one tab disables the my tab's button and relabels the home one with a8.
        assertFalse(main.view<View>(R.id.layoutMy, R.id.tvReceive).isEnabled)
        assertEquals(LanguageManager.getText("a8"), main.text(R.id.layoutHome, R.id.tvReceive))
        // performClick runs the listener even on a disabled view, so this second try shows b23.
        main.click(R.id.layoutMy, R.id.tvReceive)
        assertEquals(LanguageManager.getText("b23"), ShadowToast.getTextOfLatestToast())
        // The server also refuses a second receive on its own, with 405.
        assertEquals("405 已经领取过了", call("receive"))
    }

    @Test
    fun promotionFillsBannerNoticeAndShare() {
        val main = home()
        // The test takes the share entry's showing as the sign that the promotion answer was
        // applied.
        waitUntil { main.view<View>(R.id.layoutMy, R.id.flShare).isVisible }
        val banner = main.view<Banner<BannerItem, *>>(R.id.layoutHome, R.id.adBanner)
        // Two banner items are expected. The stub writes the request's Host in place of {host}, so
        // image links begin with server.url.
        assertEquals(2, banner.realCount)
        val images = (0..1).map { (banner.adapter.getRealData(it) as BannerItem).imageUrl }
        assert(server.url + "img/banner1.png" in images)
        assertEquals("新用户注册即送免费时长", main.text(R.id.layoutHome, R.id.noticeView))
        main.click(R.id.layoutHome, R.id.flNotice)
        // The notice opens its own link.
        assertEquals("https://example.com/news/1", main.started().getStringExtra("url"))
    }

    @Test
    fun webPagesOpenWithTitleAndLink() {
        val main = home()
        // Saves connect_config, the source of the service link on the my tab.
        SessionManager.saveServer(call("connect_config"))
        main.click(R.id.layoutMy, R.id.tvKf)
        assertEquals(server.url + "service", main.started().getStringExtra("url"))
        main.click(R.id.layoutMy, R.id.tvHelp)
        val help = main.started()
        // The help link carries the app name and the session's token.
        val url = server.url + "help?app=southvpn&user=" + SessionManager.currentUser()!!.token
        assertEquals(url, help.getStringExtra("url"))
        // Starting the web page with the very intent main sent checks title a5 and the URL the
        // WebView loaded.
        val page = start(WebViewActivity::class.java, help)
        assertEquals(LanguageManager.getText("a5"), page.text(R.id.tvTitle))
        assertEquals(url, shadowOf(page.view<WebView>(R.id.webView)).lastLoadedUrl)
        page.click(R.id.tvBack)
        assert(page.isFinishing)
    }
}
