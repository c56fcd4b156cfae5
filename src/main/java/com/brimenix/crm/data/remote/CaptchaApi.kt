package com.brimenix.crm.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 登录验证码。服务端按会话 Cookie 记住验证码，Cookie 由进程级 CookieManager 保存，
 * 因此登录请求会带上同一会话。
 */
object CaptchaApi {

    private const val CAPTCHA_PATH = "/api/CompanyUserInfo/Captcha"

    /** 取一张新验证码，返回 base64 编码的 PNG；失败返回 null。 */
    suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        runCatching { request() }.getOrNull()
    }

    private fun request(): String? {
        val url = URL("https://crm.example$CAPTCHA_PATH")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            ApiSign.apply(connection)
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (!ok) return null
            val root = JSONObject(text)
            if (root.optInt("code", -1) != 0) null
            else root.optString("data").takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }
}
