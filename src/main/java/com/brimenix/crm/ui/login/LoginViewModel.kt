/*
 * Holds the Compose state of a login form and runs the captcha and login requests in
 * viewModelScope. Construction starts a captcha fetch right away. login checks the fields locally,
 * calls AuthApi.login, and on success clears the password and captcha before passing the session
 * to the caller. On failure it shows the server message and fetches a new captcha. The loading and
 * captchaLoading flags drop repeat calls while a request is running.
 */
package com.brimenix.crm.ui.login

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.remote.AuthApi
import com.brimenix.crm.data.remote.CaptchaApi
import com.brimenix.crm.data.remote.LoginResult
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /** 预填到输入框的上次登录用户名 */
    var userName by mutableStateOf(Prefs.lastUserName(app))
    var password by mutableStateOf("")
    var code by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    var captcha: String? by mutableStateOf(null)   // null=尚未加载或加载失败
    var captchaLoading by mutableStateOf(false)

    init {
        refreshCaptcha()
    }

    fun refreshCaptcha() {
        // A second tap during a fetch is ignored, so at most one fetch runs at a time.
        if (captchaLoading) return
        captchaLoading = true
        // The typed answer belongs to the old image, so it is cleared before the new one arrives.
        code = ""
        viewModelScope.launch {
            val image = CaptchaApi.fetch()
            captchaLoading = false
            captcha = image
            // A null image leaves captcha null, which also stands for "not loaded yet", so the error
            // tells the user to tap the image.
            if (image == null) error = "验证码加载失败，请点击验证码图片重试"
        }
    }

    /**
     * Checks run in order (user name, password, code), and the first empty field sets error and
     * returns with no network call.
     */
    fun login(onSuccess: (Session) -> Unit) {
        if (loading) return
        // The user name and code are trimmed, but the password is sent exactly as typed; for
        // example "  alice " is sent as "alice".
        val u = userName.trim()
        if (u.isEmpty()) { error = "请输入用户名"; return }
        if (password.isEmpty()) { error = "请输入密码"; return }
        if (code.isBlank()) { error = "请输入验证码"; return }
        // Clearing error here stops an old message from showing while the request runs.
        error = null; loading = true
        viewModelScope.launch {
            when (val r = AuthApi.login(u, password, code.trim())) {
                is LoginResult.Success -> { loading = false; password = ""; captcha = null; onSuccess(r.session) }
                is LoginResult.Failure -> {
                    loading = false; error = r.message
                    refreshCaptcha()   // 失败后自动刷新验证码
                }
            }
        }
    }
}
