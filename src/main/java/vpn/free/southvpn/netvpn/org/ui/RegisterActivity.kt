/*
 * Checks the form and sends register along with the session token that ApiRequest adds. On success
 * it replaces the saved session with the answer and returns to MainActivity.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.content.Intent
import android.os.Bundle
import api.ApiRequest
import api.Param
import api.ResultCallback
import vpn.free.southvpn.netvpn.org.databinding.ActivityRegisterBinding
import vpn.free.southvpn.netvpn.org.utils.SessionManager

// 注册页: turns the guest of this session into a registered user.
class RegisterActivity : SuperActivity(), ResultCallback {

    private lateinit var binding: ActivityRegisterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBack.setOnClickListener { finish() }
        binding.tvRegister.setOnClickListener { onRegisterClick() }
    }

    /**
     * The checks run in order and only the first failure shows, e.g. an empty account hides any
     * password mismatch.
     */
    private fun onRegisterClick() {
        val account = binding.etAccount.text.toString().trim()
        val password1 = binding.etPassword1.text.toString().trim()
        val password2 = binding.etPassword2.text.toString().trim()
        when {
            account.isEmpty() -> showToast(this, "请输入账号")
            password1.isEmpty() -> showToast(this, "请输入密码")
            password2.isEmpty() -> showToast(this, "请再次输入密码")
            password1 != password2 -> showToast(this, "输入的密码不一致")
            else -> {
                progressDialog()?.setMessage("请求中")
                progressDialog()?.show()
                // The current guest's token goes with this request.
                ApiRequest("register", this, this, Param("username", account), Param("password", password1)).execute(this)
            }
        }
    }

    override fun onResult(key: String, result: String) {
        progressDialog()?.dismiss()
        // Replaces the saved session with the registered user from the answer.
        SessionManager.save(this, result)
        // CLEAR_TOP closes any screens above an existing MainActivity in the task; in standard
        // launch mode that MainActivity is also recreated.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onError(key: String, error: String, errorCode: Int) {
        progressDialog()?.dismiss()
        showToast(this, error)
    }
}
