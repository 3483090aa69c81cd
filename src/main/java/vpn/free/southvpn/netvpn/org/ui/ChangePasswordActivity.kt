/*
 * Runs a change-password screen with three fields: old password, new password and confirmation.
 * Each field shows its clear icon only while it holds text. Tapping the change button validates
 * the fields, hides the keyboard, shows the progress dialog and sends a "change_password" request
 * carrying the old and new passwords, with this activity as the callback. On success, onResult
 * saves the returned string through SessionManager, toasts and closes the screen. On error,
 * onError dismisses the dialog and toasts the message, so the user stays on the screen and can
 * retry.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import api.ApiRequest
import api.Param
import api.ResultCallback
import vpn.free.southvpn.netvpn.org.databinding.ActivityChangePasswordBinding
import vpn.free.southvpn.netvpn.org.utils.SessionManager

//修改密码页
class ChangePasswordActivity : SuperActivity(), ResultCallback {

    /**
     * Assigned in onCreate before initListeners runs; the listeners and handlers all read it, so
     * reading it before onCreate would throw.
     */
    private lateinit var binding: ActivityChangePasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initListeners()
        initData()
    }

    fun initData() {}

    private fun initListeners() {
        //返回点击
        binding.tvBack.setOnClickListener { onBackClick(it) }

        // 监听输入框文本变化
        binding.etPassword1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // This runs after every edit, including clear(), so the icon follows whether the field
            // is empty: typing "a" makes it VISIBLE and deleting it makes it INVISIBLE. INVISIBLE
            // keeps the icon's layout space, so the field does not shift.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    binding.ivClearPassword1.visibility = View.VISIBLE // 显示清空图标
                } else {
                    binding.ivClearPassword1.visibility = View.INVISIBLE // 隐藏清空图标
                }
            }
        })

        // Works the same way as the first watcher, but for the new-password field and its own
        // clear icon.
        binding.etPassword2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    binding.ivClearPassword2.visibility = View.VISIBLE // 显示清空图标
                } else {
                    binding.ivClearPassword2.visibility = View.INVISIBLE // 隐藏清空图标
                }
            }
        })
        //监听输入框 3
        binding.etPassword3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    binding.ivClearPassword3.visibility = View.VISIBLE // 显示清空图标
                } else {
                    binding.ivClearPassword3.visibility = View.INVISIBLE // 隐藏清空图标
                }
            }
        })

        //点击修改
        binding.tvChange.setOnClickListener { onChangeClick(it) }
        //清除输入框 1
        binding.ivClearPassword1.setOnClickListener { onClearPassword1Click(it) }
        //清除输入框 2
        binding.ivClearPassword2.setOnClickListener { onClearPassword2Click(it) }
        //清除输入框 3
        binding.ivClearPassword3.setOnClickListener { onClearPassword3Click(it) }
    }

    // 清空密码输入框并隐藏图标
    private fun onClearPassword1Click(view: View) {
        // clear() fires afterTextChanged, which would hide the icon anyway; the next line also
        // hides it directly.
        binding.etPassword1.text.clear()
        binding.ivClearPassword1.visibility = View.INVISIBLE
    }

    //清空密码输入框 2
    private fun onClearPassword2Click(view: View) {
        binding.etPassword2.text.clear()
        binding.ivClearPassword2.visibility = View.INVISIBLE
    }

    //清空密码输入框 3
    private fun onClearPassword3Click(view: View) {
        binding.etPassword3.text.clear()
        binding.ivClearPassword3.visibility = View.INVISIBLE
    }

    /**
     * The dialog is dismissed before the key is checked, so it closes for any key. Only
     * "change_password" saves, toasts and finishes.
     */
    override fun onResult(key: String, result: String) {
        progressDialog()?.dismiss()
        when (key) {
            "change_password" -> {
                // The response string is passed on exactly as received.
                SessionManager.save(this, result)
                showToast(this, "密码修改成功")
                finish()
            }
        }
    }

    /**
     * The error text is shown as received; errorCode is not used.
     */
    override fun onError(key: String, error: String, errorCode: Int) {
        progressDialog()?.dismiss()
        showToast(this, error)
    }

    /**
     * This opens MainActivity and then finishes, rather than simply popping back to the previous
     * screen.
     */
    fun onBackClick(view: View) {
        goToMain()
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    //点击修改
    fun onChangeClick(view: View) {
        // Nothing is sent unless every check passes; on failure validateInputs has already shown
        // its own toast.
        if (validateInputs()) {
            //关闭键盘
            hideKeyboard(binding.tvChange)
            submitPasswordChange("请求中")
        }
    }

    //发送修改密码的请求
    private fun submitPasswordChange(message: String) {
        // With the safe calls, no dialog is shown if progressDialog() returns null, but the
        // request is still sent.
        progressDialog()?.setMessage(message)
        progressDialog()?.show()

        // 获取用户输入
        val oldPassword = binding.etPassword1.text.toString().trim()
        // Both values are trimmed the same way as in validateInputs, so " abc " is sent as "abc".
        // The confirmation field is not sent; it is only compared locally.
        val newPassword = binding.etPassword2.text.toString().trim()

        // 创建请求参数
        val param1 = Param("password_old", oldPassword)
        // The key "password_new" pairs with "password_old"; the request key "change_password" is
        // what onResult matches on.
        val param2 = Param("password_new", newPassword)

        //发送请求
        ApiRequest("change_password", this, this, param1, param2).execute(this)
    }

    //校验字段
    private fun validateInputs(): Boolean {
        // 获取输入框的文本
        val oldPassword = binding.etPassword1.text.toString().trim()
        // Trimming before the checks means a field holding only spaces counts as empty.
        val newPassword = binding.etPassword2.text.toString().trim()
        val confirmPassword = binding.etPassword3.text.toString().trim()

        // 检查输入框是否为空
        if (TextUtils.isEmpty(oldPassword)) {
            // The checks run in the order old, new, confirmation, then the match, and each failure
            // returns at once. With both the old and new fields empty, only the "请输入原始密码" toast
            // appears.
            showToast(this, "请输入原始密码")
            return false
        }

        if (TextUtils.isEmpty(newPassword)) {
            showToast(this, "请输入新密码")
            return false
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            showToast(this, "请再次输入新密码")
            return false
        }

        // 检查输入的密码是否一致
        if (confirmPassword != newPassword) {
            // The comparison is made after trimming, so "abc" and "abc " count as equal.
            showToast(this, "输入的密码不一致")
            return false
        }

        // 如果所有校验都通过，返回 true
        return true
    }

    // 关闭键盘的方法
    private fun hideKeyboard(view: View) {
        // The window token comes from the change button; the flag 0 requests no special hide
        // behavior.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
