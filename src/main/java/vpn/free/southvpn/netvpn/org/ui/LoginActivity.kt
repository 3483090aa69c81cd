/*
 * Drives startup as a chain. next(index) sends the request for startup[index], and each answer or
 * failure calls next with the following index. When the chain ends, the saved token decides
 * between MainActivity and the form. Answers are saved through Preferences and SessionManager
 * before moving on. Both the login button and the guest button go through login, and its answer
 * saves the session and jumps to the end of the chain.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import api.ApiRequest
import api.Param
import api.ResultCallback
import vpn.free.southvpn.netvpn.org.databinding.ActivityLoginBinding
import vpn.free.southvpn.netvpn.org.model.Api
import vpn.free.southvpn.netvpn.org.model.Upgrade
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.Preferences
import vpn.free.southvpn.netvpn.org.utils.SessionManager

/**
 * The launcher: fetches the startup data one key after another, then opens MainActivity for a
 * saved session or shows the login form. A failed fetch goes on with what was saved before.
 */
class LoginActivity : SuperActivity(), ResultCallback {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Order matters: api_url_list comes first so the later requests already use the saved base
     * URL, and upgrade comes last so its dialog ends the chain.
     */
    private val startup = listOf("api_url_list", "lang_package", "connect_config", "upgrade")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvLogin.setOnClickListener {
            val account = binding.etAccount.text.toString().trim()
            val password = binding.etPassword.text.toString().trim()
            if (account.isEmpty() || password.isEmpty()) {
                showToast(this, "请输入账号和密码")
            } else {
                login(Param("username", account), Param("password", password))
            }
        }
        binding.tvGuest.setOnClickListener { login() }
        next(0)
    }

    private fun next(index: Int) {
        if (index < startup.size) {
            // Every startup request carries the app's versionCode as "version".
            val version = packageManager.getPackageInfo(packageName, 0).versionCode
            ApiRequest(startup[index], this, this, Param("version", version.toString())).execute(this)
        } else if (SessionManager.currentUser()?.token != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            binding.llForm.visibility = View.VISIBLE
        }
    }

    // Logs in with the device id, and with account and password unless as a guest.
    private fun login(vararg params: Param) {
        progressDialog()?.setMessage("登录中")
        progressDialog()?.show()
        // ANDROID_ID can be null, and then an empty string is sent.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A guest call sends only device_id.
        ApiRequest("login", this, this, Param("device_id", deviceId), *params).execute(this)
    }

    override fun onResult(key: String, result: String) {
        when (key) {
            "api_url_list" -> Preferences.put("key_api_urls", RetrofitClient.data(result, Api::class.java)?.urls?.joinToString(","))
            "lang_package" -> {
                // Stores the data's JSON text; with no data the text is "null".
                Preferences.put("key_lang_package", RetrofitClient.data(result).toString())
                // Reloads the texts so the package just saved applies.
                LanguageManager.init()
            }
            "connect_config" -> SessionManager.saveServer(result)
            "upgrade" -> {
                val upgrade = RetrofitClient.data(result, Upgrade::class.java)
                // Only a link opens the dialog; without one the chain goes on below.
                if (upgrade?.url != null) {
                    ConfirmDialog.Builder(this)
                        .setLeftButton({ next(startup.size) }, LanguageManager.getText("b21"))
                        .setRightButton({
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(upgrade.url)))
                            next(startup.size)
                        }, LanguageManager.getText("b25"))
                        .setMessage(upgrade.content ?: "").build().show()
                    // Returns so the chain waits for a button, and both buttons jump to the end.
                    return
                }
            }
            "login" -> {
                progressDialog()?.dismiss()
                SessionManager.save(this, result)
                // Skips the startup keys straight to the token check, which opens MainActivity
                // once save has stored a token.
                next(startup.size)
                return
            }
        }
        // Moves to the key after this one: e.g. lang_package at index 1 leads to next(2),
        // connect_config, and upgrade at 3 leads to next(4), the end.
        next(startup.indexOf(key) + 1)
    }

    /**
     * A failed startup step is skipped the same way, so values saved earlier stay in use; a failed
     * login keeps the form open.
     */
    override fun onError(key: String, error: String, errorCode: Int) {
        if (key == "login") {
            progressDialog()?.dismiss()
            showToast(this, error)
        } else {
            next(startup.indexOf(key) + 1)
        }
    }
}
