/*
 * Runs the main screen: three tabs (home, buy, my) live in one layout and are switched by changing
 * view visibility, with the buy tab's logic delegated to a PayActivity object. A tap on the
 * connect button refreshes the user through an "user_info" ApiRequest; onResult then checks the
 * chosen line and the remaining time, asks for VPN permission, and connectSelectedLine starts the
 * tunnel through VpnController. The routing mode is kept under "pref_routing_mode" in mmkv and
 * mirrored into viewModel().routingMode, whose observer restyles the mode buttons and sets the
 * controller's global mode. A CountDownTimer built from the user's remaining seconds shows the
 * time left and can stop the tunnel, and a "promotion" request fills the banner, notice and share
 * rows.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.transformer.AlphaPageTransformer

import config.ConfigBuilder

import api.ApiConfig
import api.ApiRequest
import api.ResultCallback

import promo.BannerItem

import core.VpnController

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import vpn.free.southvpn.netvpn.org.R
import vpn.free.southvpn.netvpn.org.databinding.ActivityMainBinding
import vpn.free.southvpn.netvpn.org.model.LineBean
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.SessionManager
import vpn.free.southvpn.netvpn.org.utils.VpnHelper

import java.util.Timer
import java.util.TimerTask

class MainActivity : AbsMainConnect() , ResultCallback {


    /**
     * Inflated in onCreate; every view access goes through it, so as a lateinit it throws if
     * touched before onCreate has run.
     */
    private  lateinit var binding: ActivityMainBinding
    /**
     * Built directly from this activity and the binding in onCreate rather than started as an
     * activity; showBuyTab and the tvBuy handler call refresh on it each time the buy tab becomes
     * visible.
     */
    private lateinit var payActivity: PayActivity

    /**
     * Opens the page with an empty title; used for banner, notice and share links.
     */
    private fun openWebUrl(url: String) {
        WebViewActivity.open(this, "", url)
    }

    /**
     * Runs only once VPN permission is held, either from requestVpnPermission or from the
     * permission launcher. The mode defaults to "1" and the line to a fresh LineBean, but the
     * forced port and the forced ConfigBuilder result throw if either is null, and mode.toInt()
     * throws on a non-numeric stored mode. The connect call runs in GlobalScope, so leaving the
     * activity does not cancel it.
     */
    private fun connectSelectedLine() {
        val mode = mmkv().decodeString("pref_routing_mode") ?: "1"
        val line = mmkv().decodeParcelable("pref_select_line", LineBean::class.java, LineBean())
        val vpnConfig = ConfigBuilder().build(line?.host, line?.port!!.toInt(), SessionManager.currentUser()?.appKey, 0, mode.toInt())!!
        GlobalScope.launch {
            VpnController.getInstance().connect(vpnConfig)
        }
    }
    /**
     * Starts at 0, so the first onStart of each activity instance always refreshes the user; later
     * starts within two minutes skip the request.
     */
    private var lastStartTime:Long=0
    /**
     * Declared as a property initializer so the launcher is registered before the activity starts,
     * as registerForActivityResult requires. Any result other than RESULT_OK, such as the user
     * declining the system dialog, puts the connect button back to idle.
     */
    private val vpnPrepareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            connectSelectedLine()
        }else{
            resetConnectUi()
        }
    }

    /**
     * Called from onStart and after each "user_info" or "receive" response, so labels, user
     * fields, the receive buttons, the countdown and the line label all follow the latest saved
     * user. The keys passed to LanguageManager are used as they stand.
     */
    fun refreshTexts(){
        binding.layoutHome.tvState.setText(LanguageManager.getText("a7"))
        binding.layoutHome.tvModePart.setText(LanguageManager.getText("a11"))
        binding.layoutHome.tvModeGlobal.setText(LanguageManager.getText("a12"))
        binding.layoutHome.tvSelectLine.setText(LanguageManager.getText("a13"))

        binding.layoutBuy.tvDes.setText(LanguageManager.getText("a17"))
        binding.layoutBuy.tvPay.setText(LanguageManager.getText("a18"))

        binding.layoutMy.tvDes.setText(LanguageManager.getText("a19"))
        binding.layoutMy.tvSysj.setText(LanguageManager.getText("a20"))
        binding.layoutMy.tvBuy.setText(LanguageManager.getText("a21"))
        binding.layoutMy.tvClear.setText(LanguageManager.getText("a22"))
        binding.layoutMy.tvPassword.setText(LanguageManager.getText("a23"))

        binding.layoutMy.tvKf.setText(LanguageManager.getText("a24"))

        binding.layoutMy.tvHelp.setText(LanguageManager.getText("a25"))

        binding.layoutMy.tvChangeLanguage.setText(LanguageManager.getText("a26"))
        binding.layoutMy.tvQuite.setText(LanguageManager.getText("a27"))
        binding.layoutMy.tvPrivacy.setText(LanguageManager.getText("a53"))

        binding.tvTabHome.setText(LanguageManager.getText("a14"))
        binding.tvTabBuy.setText(LanguageManager.getText("a15"))
        binding.tvTabMy.setText(LanguageManager.getText("a16"))

        binding.layoutMy.tvTitle.setText(LanguageManager.getText("a31"))
        binding.layoutBuy.tvTitle.setText(LanguageManager.getText("a32"))

        binding.layoutHome.tvSwitchLine.setText(LanguageManager.getText("a47"))

        binding.layoutMy.tvToReg.setText(LanguageManager.getText("a41"))

        // With no current user, registerState and receiveState are null: the register link is
        // hidden (null is not 0) and both receive buttons are enabled (null is not 1).
        var user = SessionManager.currentUser()
        binding.layoutBuy.tvUser.setText(user?.username)
        binding.layoutBuy.tvTime.setText(LanguageManager.getText("b18")+user?.expire)
        binding.layoutMy.tvUser.setText(user?.username)
        binding.layoutMy.tvTime.setText(user?.expire)
        if(user?.registerState==0){
            binding.layoutMy.tvToReg.visibility = View.VISIBLE
        }else{
            binding.layoutMy.tvToReg.visibility = View.GONE
        }
        if(user?.receiveState==1){
            binding.layoutMy.tvReceive.isEnabled=false
            binding.layoutMy.tvReceive.setText(LanguageManager.getText("a8"))
            binding.layoutHome.tvReceive.isEnabled=false
            binding.layoutHome.tvReceive.setText(LanguageManager.getText("a8"))
        }else{
            binding.layoutMy.tvReceive.isEnabled=true
            binding.layoutMy.tvReceive.setText(LanguageManager.getText("a9"))
            binding.layoutHome.tvReceive.isEnabled=true
            binding.layoutHome.tvReceive.setText(LanguageManager.getText("a9"))
        }
        // The product is taken as Long so large second counts do not overflow Int; 90061 s becomes
        // 90061000 ms. A missing user or count gives 0, and Android's CountDownTimer then calls
        // onFinish at once, which stops a connected tunnel unless its line is level 1.
        startCountdown((user?.remainingSeconds ?: 0) * 1000L)
        // Keeps the line label in step with any choice made in LineActivity, since refreshTexts
        // runs again in onStart when that screen closes.
        updateSelectedLine(selectedLine())
    }
    /**
     * Serves as the shared callback for loadUserInfo, loadPromotion and both receive buttons,
     * telling them apart by key. Only the "user_info" branch carries on with the connect flow.
     */
    override fun onResult(key: String, result: String) {
        if(key.equals("user_info")){
            loadingDialog()?.dismiss()
            SessionManager.saveUserInfo(this,result)
            refreshTexts()
            // With no line chosen the connect attempt ends here and the line picker opens instead.
            if(selectedLine()?.ip.isNullOrEmpty()){
                resetConnectUi()
                startActivity(Intent(this@MainActivity, LineActivity::class.java))
                return
            }
            val user = SessionManager.currentUser()
            // A level-1 line connects even with no time left; any other line with 0 or fewer
            // remaining seconds shows a toast and switches to the buy tab.
            if(user?.remainingSeconds!! <=0 && selectedLine()?.level!=1){
                showToast(this, LanguageManager.getText("b28"))
                resetConnectUi()
                showBuyTab()
                return
            }
            requestVpnPermission()
        }
        if(key.equals("receive")){
            loadingDialog()?.dismiss()
            SessionManager.saveUserInfo(this,result)
            refreshTexts()
            showToast(this, LanguageManager.getText("b29"))
        }
        // The carousel, marquee and share sections are each optional, and empty arrays are
        // skipped. A JSON error in a later section is caught and printed, but sections applied
        // before it stay on screen; for example, a good carousel followed by a marquee entry
        // without "link_url" keeps the banner and shows no notice.
        if(key.equals("promotion")){
            try {
                var data = JSONObject(result).getJSONObject("data")
                if(data.has("carousel")&&data.getJSONArray("carousel").length() >0){
                    var carousel = data.getJSONArray("carousel")
                    parseCarousel(carousel)
                }
                if(data.has("marquee")&&data.getJSONArray("marquee").length() >0){
                    val noticeList = data.getJSONArray("marquee")
                    var link = ""
                    var text = ""
                    if(noticeList.length()>0){
                         // Only the first marquee entry is shown.
                         text = noticeList.getJSONObject(0).getString("text")
                         link = noticeList.getJSONObject(0).getString("link_url")
                    }
                    showNotice(text, link)
                    binding.layoutHome.flNotice.visibility = View.VISIBLE
                }
                if(data.has("share")&&data.getJSONArray("share").length()>0){
                   // Only the first share entry is used; its link is captured by the click
                   // listener.
                   val share =  data.getJSONArray("share").getJSONObject(0)
                    val text = share.getString("text")
                    val link = share.getString("link_url")
                    binding.layoutMy.tvShareTitle.text=text
                    binding.layoutMy.flShare.visibility = View.VISIBLE
                    binding.layoutMy.flShare.setOnClickListener { v: View? ->
                        openWebUrl(link)
                    }
                }
            }catch (ee:Exception){
                ee.printStackTrace()
            }
        }
    }

    override fun onError(key: String, error: String, errorCode: Int) {
        // Resets the connect button so the user can try again; errors for "promotion" are
        // ignored.
        if(key.equals("user_info")){
            loadingDialog()?.dismiss()
            showToast(this, LanguageManager.getText("b30"))
            resetConnectUi()
        }
        if(key.equals("receive")){
            loadingDialog()?.dismiss()
            showToast(this, error)
        }

    }
    /**
     * The binding must be inflated before setContentView and before any method that touches views.
     * Setting routingMode after observeViewModel has attached its observer makes
     * updateRoutingModeUi run once the activity is started, which also sets the controller's
     * global mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VpnController.getInstance().register(this)
        // Status 2 reports 31 and status 3 reports 41; any other status reports nothing.
        VpnController.getInstance().setStatusListener { status: Int ->
            when(status) {
                2 -> VpnHelper.report(this@MainActivity, 31, "")
                3 -> VpnHelper.report(this@MainActivity, 41, "")
            }
        }

        observeViewModel()

        payActivity = PayActivity(this,binding)
        payActivity.initialize()

        var mode = mmkv().decodeString("pref_routing_mode")
        if (mode == null) mode = "1"
        viewModel().routingMode.value = mode
        binding.tvTabHome.isSelected=true
        bindClickListeners()
        setupBanner()

        val user = SessionManager.currentUser()
        // The password row is only ever made visible here, for registerState 1; nothing in this
        // class hides it again.
        if(user?.registerState==1){
            binding.layoutMy.flPassword.visibility = View.VISIBLE
        }

        loadPromotion()

    }

    override fun onStart() {
        super.onStart()

        // 1000*60*2 is 120000 ms, so the refresh runs at most once every two minutes of onStart
        // calls.
        if(System.currentTimeMillis() - lastStartTime>1000*60*2){
            lastStartTime= System.currentTimeMillis()
            loadingDialog()?.setMessage(LanguageManager.getText("b16"))
            loadingDialog()?.show()
             // Uses its own callback rather than this activity, so this refresh only updates texts
             // and never continues into the connect flow that onResult runs for "user_info".
             ApiRequest("user_info",this@MainActivity,object:ResultCallback{
                 override fun onResult(
                     key: String,
                     result: String
                 ) {
                     loadingDialog()?.dismiss()
                     SessionManager.saveUserInfo(this@MainActivity,result)
                     refreshTexts()
                 }

                 override fun onError(
                     key: String,
                     error: String,
                     errorCode: Int
                 ) {
                     loadingDialog()?.dismiss()
                 }

             }).execute(this@MainActivity)
        }

        // Runs at once with the cached user; the request above, if sent, calls it again when its
        // response arrives.
        refreshTexts()
        // Uses the same status-to-code pairing as the status listener set in onCreate, for the
        // state present when the activity becomes visible.
        if(VpnController.getInstance().status!=2){
            VpnHelper.report(this@MainActivity, 41, "")
        }else{
            VpnHelper.report(this@MainActivity, 31, "")
        }


    }

    /**
     * Puts the connect button back in its idle state: enabled, idle image, status label hidden.
     */
    fun resetConnectUi(){
        binding.layoutHome.ivConn.setEnabled(true)
        binding.layoutHome.ivConn.setBackgroundResource(R.mipmap.btn_home)
        binding.layoutHome.tvState.visibility = View.GONE
    }

    fun loadPromotion(){
        ApiRequest("promotion", this, this).execute(this)
    }

    /**
     * Passes this activity as callback, so the response lands in onResult's "user_info" branch and
     * can go on to request permission and connect. Only the connect button calls it.
     */
    fun loadUserInfo(){
        loadingDialog()?.setMessage(LanguageManager.getText("a7"))
        loadingDialog()?.show()
        ApiRequest("user_info", this@MainActivity, this@MainActivity).execute(this@MainActivity)
    }

    /**
     * Holds at most one running timer; startCountdown cancels the old one before creating the
     * next.
     */
    private var countDownTimer: CountDownTimer?=null

    /**
     * Ticks every 1000 ms. Example: 90061000 ms gives 90061 s, which is 1 day, then 3661 s, which
     * is 1 hour, then 61 s, which is 1 minute and 1 second; with a day or more the label is hidden
     * and its text cleared. For 3661 s the label shows "01:01:01".
     */
    private fun startCountdown(totalMillis: Long) {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(totalMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                var remainingSeconds = millisUntilFinished / 1000

                val days = remainingSeconds / (24 * 3600)
                remainingSeconds %= (24 * 3600)
                val hours = remainingSeconds / 3600
                remainingSeconds %= 3600
                val minutes = remainingSeconds / 60
                remainingSeconds %= 60
                val seconds = remainingSeconds
                var time=""
                if(days>0){
                    binding.layoutHome.tvTipTime.visibility = View.GONE
                }else{
                    time = String.format("%02d:%02d:%02d",hours, minutes, seconds)
                    binding.layoutHome.tvTipTime.visibility = View.VISIBLE
                }
                binding.layoutHome.tvTipTime.text =time

            }

            // The tunnel is stopped only if status is 2, the same state in which a tap on the
            // connect button stops it, and not on a level-1 line, which needs no time left.
            override fun onFinish() {
                if(VpnController.getInstance().status== 2 && selectedLine()?.level!=1){
                    VpnController.getInstance().stop()
                }
                binding.layoutHome.tvTipTime.visibility = View.VISIBLE
                binding.layoutHome.tvTipTime.text=LanguageManager.getText("b17")
            }
        }
        countDownTimer?.start()
    }
    /**
     * Starts the banner with an empty list; its images arrive later through setBannerData once the
     * promotion response is parsed.
     */
    fun setupBanner() {
        val banner = binding.layoutHome.adBanner

        val bannerList = ArrayList<BannerItem>()

        banner.addBannerLifecycleObserver(this)
            .isAutoLoop(true)
            .setPageTransformer(AlphaPageTransformer())
            .setIndicator(CircleIndicator(this))
            .setIndicatorGravity(IndicatorConfig.Direction.RIGHT)
            .setAdapter(object : BannerImageAdapter<BannerItem?>(bannerList) {
                override fun onBindView(
                    holder: BannerImageHolder?,
                    data: BannerItem?,
                    position: Int,
                    size: Int
                ) {
                    // Each image URL goes through Glide, which shows the placeholder until the
                    // load finishes; the holder is forced non-null.
                    Glide.with(holder!!.itemView)
                        .load(data?.imageUrl)
                        .placeholder(R.mipmap.default_online)
                        .into(holder.imageView)
                }
            })

        // Taps on items without a link do nothing.
        binding.layoutHome.adBanner.setOnBannerListener(OnBannerListener<BannerItem?> { data, position ->
            if(data==null || data.linkUrl==null) return@OnBannerListener
            openWebUrl(data.linkUrl!!)
        })
    }
    /**
     * The height keeps the image's aspect ratio with integer arithmetic: a 1080-pixel-wide screen
     * and a 1280x300 image give 1080*300/1280 = 253 px. Pages loop every 2000 ms.
     */
    fun setBannerData(topic: List<BannerItem?>,imageWidth:Int,imageHeight:Int) {
        val layoutParams = binding.layoutHome.adBanner.getLayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = SessionManager.screenWidth(this@MainActivity) * imageHeight / imageWidth
        binding.layoutHome.adBanner.setLayoutParams(layoutParams)

        binding.layoutHome.adBanner.addBannerLifecycleObserver(this)
            .setLoopTime(2000)
            .setDatas(topic)
    }

    /**
     * Each image path is appended to ApiConfig.getBaseUrl(); a missing "img_url" or "link_url"
     * throws a JSONException that onResult catches. A non-empty array uses height 300 against
     * width 1280; with an empty array h stays 1, giving 1080*1/1280 = 0 px on a 1080-pixel screen.
     */
    fun parseCarousel(carousel:JSONArray){
        val items = ArrayList<BannerItem>()
        for (i in 0 until carousel.length()){
            val obj = carousel.getJSONObject(i)
            val  item = BannerItem()
            item.imageUrl = ApiConfig.getBaseUrl() + obj.getString("img_url")
            item.linkUrl = obj.getString("link_url")
            items.add(item)
        }
        var h = 1
        if(carousel.length() >0){
            h = 300
        }

        setBannerData(items, 1280, h)

    }

    /**
     * The click listener captures this call's link, replacing any earlier one.
     */
    fun showNotice(text:String,link: String){
        binding.layoutHome.noticeView.setData(text)
        binding.layoutHome.flNotice.setOnClickListener{
            // short values are placeholders, not real links
            if (link.length > 10) {
                openWebUrl(link)
            }
        }
    }

    /**
     * Clears all three tabs before selecting one, so only one tab label shows as selected.
     */
    private fun selectTab(v:TextView){
        binding.tvTabMy.setSelected(false)
        binding.tvTabHome.setSelected(false)
        binding.tvTabBuy.setSelected(false)
        v.setSelected(true)
    }


    /**
     * Attaches the observers before viewModel().load(), so the values load produces reach them.
     * Every change of running re-enables the connect button; false goes straight back to the idle
     * look.
     */
    fun observeViewModel(){
        statusFlow().start()
        viewModel().routingMode.observe(this){ mode -> updateRoutingModeUi(mode) }
        viewModel().running.observe(this) { running ->
            binding.layoutHome.ivConn.setEnabled(true)
            if (running) {
                // The TimerTask runs on a background thread, so the view changes are posted to the
                // UI thread; the switch to the connected image happens 150 ms after running turns
                // true. The timer is cancelled once it has run, which ends its thread.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        runOnUiThread {
                            binding.layoutHome.ivConn.setBackgroundResource(R.mipmap.btn_fb)
                            binding.layoutHome.tvState.visibility = View.GONE
                        }
                    }
                }, 150)
            } else resetConnectUi()
        }
        viewModel().load()
    }
    /**
     * Each tab handler returns early if its tab is already visible, so a repeat tap does not, for
     * instance, call payActivity.refresh again. The tvBuy handler does the same work as
     * showBuyTab.
     */
    fun bindClickListeners(){
        binding.tvTabBuy.setOnClickListener(){
            showBuyTab()
        }
        binding.layoutMy.tvBuy.setOnClickListener(){
            if(binding.layoutBuy.tabBuy.isVisible) return@setOnClickListener
            binding.layoutHome.tabHome.visibility = View.GONE
            binding.layoutBuy.tabBuy.visibility = View.VISIBLE
            binding.layoutMy.tabMy.visibility = View.GONE
            selectTab(binding.tvTabBuy)
            payActivity.refresh()
        }
        binding.tvTabHome.setOnClickListener(){
            if(binding.layoutHome.tabHome.isVisible) return@setOnClickListener
            binding.layoutHome.tabHome.visibility = View.VISIBLE
            binding.layoutMy.tabMy.visibility = View.GONE
            binding.layoutBuy.tabBuy.visibility = View.GONE
            selectTab(binding.tvTabHome)
        }
        binding.tvTabMy.setOnClickListener(){
            if(binding.layoutMy.tabMy.isVisible) return@setOnClickListener
            binding.layoutHome.tabHome.visibility = View.GONE
            binding.layoutBuy.tabBuy.visibility = View.GONE
            binding.layoutMy.tabMy.visibility = View.VISIBLE
            selectTab(binding.tvTabMy)
        }

        // Users with registerState 0 get a toast instead of the password screen.
        binding.layoutMy.tvPassword.setOnClickListener(){
            val user = SessionManager.currentUser()
            if(user?.registerState==0){
                showToast(this, LanguageManager.getText("b15"))
                return@setOnClickListener
            }
            startActivity(Intent(this@MainActivity, ChangePasswordActivity::class.java))
        }
        binding.layoutMy.tvToReg.setOnClickListener(){
            startActivity(Intent(this@MainActivity, RegisterActivity::class.java))
        }

        binding.layoutMy.tvChangeLanguage.setOnClickListener(){
            startActivity(Intent(this@MainActivity, LanguageActivity::class.java))
        }
        // Opens the current server's service field as the page URL.
        binding.layoutMy.tvKf.setOnClickListener(){
            val data = SessionManager.currentServer()
             WebViewActivity.open(
                 this@MainActivity, LanguageManager.getText("a4"),
                 data?.service.toString()
             )
        }
        binding.layoutMy.tvPrivacy.setOnClickListener(){
            WebViewActivity.open(
                this@MainActivity,
                LanguageManager.getText("a53"),
                "https://app.example/privacy-policy.html"
            )
        }


        // Asks for confirmation first; on confirm it clears the default SharedPreferences but
        // writes "key_api_urls" back, logs off, opens LoginActivity and finishes this activity, so
        // Back cannot return to it.
        binding.layoutMy.flQuit.setOnClickListener(){

            // Declared before it is built so the button lambdas can capture it and dismiss it
            // later.
            var confirmDialog: Dialog? =null
            confirmDialog = ConfirmDialog.Builder(this@MainActivity)
                .setLeftButton({ confirmDialog?.dismiss() },LanguageManager.getText("b21")).setRightButton({
                    confirmDialog?.dismiss()
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    // the saved API endpoints survive the logout
                    val apiUrls = preferences.getString("key_api_urls", "")
                    preferences.edit().clear().apply()
                    preferences.edit().putString("key_api_urls", apiUrls).apply()
                    SessionManager.logOff()
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                },LanguageManager.getText("b13")).setMessage(LanguageManager.getText("b22")).build()
            confirmDialog?.show()
        }

        // Skips the request with a toast when receiveState is 1. Otherwise the "receive" response
        // goes to onResult, which saves the new user info and refreshes both buttons; a failure
        // shows the server's error text through onError.
        binding.layoutMy.tvReceive.setOnClickListener(){
            val user = SessionManager.currentUser()
            if(user!=null &&user.receiveState==1){
                showToast(this, LanguageManager.getText("b23"))
                return@setOnClickListener
            }
            val exchangeRequest = ApiRequest("receive", this, this)
            loadingDialog()?.setMessage(LanguageManager.getText("b24"))
            loadingDialog()?.show()
            exchangeRequest.execute(this)
        }

        // Does the same as the receive button on the my tab.
        binding.layoutHome.tvReceive.setOnClickListener(){
            val user = SessionManager.currentUser()
            if(user!=null &&user.receiveState==1){
                showToast(this, LanguageManager.getText("b23"))
                return@setOnClickListener
            }
            val exchangeRequest = ApiRequest("receive", this, this)
            loadingDialog()?.setMessage(LanguageManager.getText("b24"))
            loadingDialog()?.show()
            exchangeRequest.execute(this)
        }

        // Confirms before calling SessionManager.logout(); the user stays on this screen.
        binding.layoutMy.tvClear.setOnClickListener(){
            var confirmDialog: Dialog? =null
            confirmDialog = ConfirmDialog.Builder(this@MainActivity)
                .setLeftButton({ confirmDialog?.dismiss() }, LanguageManager.getText("b21"))
                .setRightButton({
                    confirmDialog?.dismiss()
                    SessionManager.logout()
                }, LanguageManager.getText("b25"))
                .setMessage(LanguageManager.getText("b26")).build()
            confirmDialog?.show()
        }
        binding.layoutMy.tvHelp.setOnClickListener(){
            val data = SessionManager.currentServer()
            // Builds the help URL by appending "&user=" and the current user's token to the
            // server's base value.
            val help = data?.base + "&user=" + SessionManager.currentUser()?.token
            WebViewActivity.open(
                this@MainActivity,
                LanguageManager.getText("a5"),
                help
            )
        }

        // The button is disabled at once to block repeat taps. It is enabled again right after a
        // stop, by resetConnectUi on any failed or declined step, or by the running observer.
        binding.layoutHome.ivConn.setOnClickListener{
            binding.layoutHome.ivConn.setEnabled(false);
            if (VpnController.getInstance().getStatus() == 2) {
                VpnController.getInstance().stop();
                binding.layoutHome.ivConn.setEnabled(true);
                return@setOnClickListener;
            }
            if (selectedLine() == null || selectedLine()!!.ip.isNullOrEmpty()) {
                resetConnectUi()
                startActivity(Intent(this@MainActivity, LineActivity::class.java))
                return@setOnClickListener
            }
            // Shows the connecting look while loadUserInfo runs; onResult or onError then decide
            // what follows.
            binding.layoutHome.ivConn.setBackgroundResource(R.mipmap.conning)
            binding.layoutHome.tvState.visibility = View.VISIBLE
            loadUserInfo()
        }

        binding.layoutHome.tvSelectLine.setOnClickListener {
            startActivity(Intent(this@MainActivity, LineActivity::class.java))
        }
        // While connected, a confirm dialog stops the tunnel before switching mode. Otherwise the
        // mode is saved and pushed to the LiveData, and AppActivity opens only in this case, not
        // after the dialog.
        binding.layoutHome.tvModeApp.setOnClickListener {

            if(VpnHelper.isConnected()){
                showRoutingDialog("3")
                return@setOnClickListener
            }
            mmkv().encode("pref_routing_mode", "3")
            viewModel().routingMode.value = "3"

            startActivity(Intent(this@MainActivity, AppActivity::class.java))
        }
        binding.layoutHome.tvModeGlobal.setOnClickListener {

            if(VpnHelper.isConnected()){

                showRoutingDialog("1")
                return@setOnClickListener
            }
            mmkv().encode("pref_routing_mode", "1")
            viewModel().routingMode.value = "1"
        }
        binding.layoutHome.tvModePart.setOnClickListener {

            if(VpnHelper.isConnected()){
                showRoutingDialog("2")
                return@setOnClickListener
            }
            mmkv().encode("pref_routing_mode", "2")
            viewModel().routingMode.value = "2"
        }
    }
    /**
     * Confirming stops the tunnel and then saves the mode; it does not reconnect, so the user has
     * to tap connect again.
     */
    fun showRoutingDialog(mode:String){
        var confirmDialog: Dialog? =null
        confirmDialog = ConfirmDialog.Builder(this@MainActivity)
            .setLeftButton({ confirmDialog?.dismiss() },LanguageManager.getText("b21")).setRightButton({
                confirmDialog?.dismiss()
                VpnController.getInstance().stop()
                mmkv().encode("pref_routing_mode", mode)
                viewModel().routingMode.value = mode
            },LanguageManager.getText("b25")).setMessage(LanguageManager.getText("b27")).build()
        confirmDialog?.show()
    }
    /**
     * First resets all three buttons to the unselected look, then highlights the chosen one. Modes
     * "1" and "3" set global mode true and "2" sets it false; any other value leaves every button
     * unselected and the controller unchanged.
     */
    fun updateRoutingModeUi(mode: String) {
        binding.layoutHome.tvModeApp.setBackgroundResource(R.drawable.kd_mr);
        binding.layoutHome.tvModePart.setBackgroundResource(R.drawable.kd_mr);
        binding.layoutHome.tvModeGlobal.setBackgroundResource(R.drawable.kd_mr_global);
        binding.layoutHome.tvModeApp.setTextColor(Color.parseColor("#ae2029"))
        binding.layoutHome.tvModePart.setTextColor(Color.parseColor("#ae2029"))
        binding.layoutHome.tvModeGlobal.setTextColor(Color.parseColor("#ae2029"))
        when (mode) {
            "3" -> {
                binding.layoutHome.tvModeApp.setBackgroundResource(R.drawable.bg_sj);
                binding.layoutHome.tvModeApp.setTextColor(Color.WHITE)
                VpnController.getInstance().setGlobalMode(true);
            }

            "2" -> {
                binding.layoutHome.tvModePart.setBackgroundResource(R.drawable.bg_sj);
                binding.layoutHome.tvModePart.setTextColor(Color.WHITE)
                VpnController.getInstance().setGlobalMode(false);
            }

            "1" -> {
                binding.layoutHome.tvModeGlobal.setBackgroundResource(R.drawable.bg_sj_global);
                binding.layoutHome.tvModeGlobal.setTextColor(Color.WHITE)
                VpnController.getInstance().setGlobalMode(true);
            }
        }
    }
    /**
     * With a named line, the flag is loaded from "flag/<countryCode>.png" along with the name.
     * With no name, only the label changes, so any earlier flag image stays.
     */
    fun updateSelectedLine(selectedLine: LineBean?) {
        if(!selectedLine?.name.isNullOrEmpty()){
            binding.layoutHome.ivFlag.setImageBitmap(
                SessionManager.loadFlag(
                    this,
                    "flag/" + selectedLine?.countryCode + ".png"
                )
            )
            binding.layoutHome.tvSelectLine.text = selectedLine?.name
        }else{
            binding.layoutHome.tvSelectLine.text = LanguageManager.getText("a6")
        }
    }
    /**
     * VpnService.prepare returns null when permission is already held, so the connection starts at
     * once; otherwise the returned intent opens the system consent dialog and the launcher's
     * result decides.
     */
    fun requestVpnPermission() {
        val intent: Intent? = VpnService.prepare(this)
        if (intent == null) connectSelectedLine()
        else vpnPrepareLauncher.launch(intent)
    }
    /**
     * Used by the buy tab and by onResult when time has run out; does nothing if the buy tab is
     * already shown.
     */
    fun showBuyTab(){
        if(binding.layoutBuy.tabBuy.isVisible) return
        binding.layoutHome.tabHome.visibility = View.GONE
        binding.layoutBuy.tabBuy.visibility = View.VISIBLE
        binding.layoutMy.tabMy.visibility = View.GONE
        selectTab(binding.tvTabBuy)
        payActivity.refresh()
    }
}
