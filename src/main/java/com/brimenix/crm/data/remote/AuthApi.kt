/*
 * Sends three JSON POST requests to an account service over HttpURLConnection: login, token
 * refresh and user info lookup. Each public suspend function runs on Dispatchers.IO and wraps a
 * blocking private request in runCatching, so exceptions become null or a LoginResult.Failure
 * instead of propagating. Every request sets the same 15-second timeouts and JSON headers, passes
 * the connection to ApiSign.apply before writing the body, and disconnects in finally. A response
 * counts only when its HTTP status is 2xx and its "code" field is 0, and login and info both read
 * the role name through roleTypeOf.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 账号相关接口客户端（登录、刷新 token、查询用户信息）。 */
object AuthApi {

    /**
     * Each path is appended to the same host when its request builds its URL.
     */
    private const val LOGIN_PATH = "/api/CompanyUserInfo/Login"
    private const val INFO_PATH = "/api/CompanyUserInfo/Info"
    private const val REFRESH_PATH = "/api/CompanyUserInfo/RefreshToken"

    /** 用 token 换一个新 token，失败、异常或返回为空时返回 null。 */
    suspend fun refreshToken(session: Session): String? = withContext(Dispatchers.IO) {
        // Any exception from the request, such as a timeout or invalid JSON, becomes null here,
        // the same as a rejected refresh.
        runCatching { requestRefresh(session.token) }.getOrNull()
    }

    private fun requestRefresh(token: String): String? {
        val url = URL("https://crm.example$REFRESH_PATH")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // This call sits after the headers and before the body write, because
            // HttpURLConnection rejects new request properties once the output stream has been
            // opened.
            ApiSign.apply(connection)
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            // On a non-2xx status the error stream is read and then discarded, and the method
            // returns null.
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (!ok) return null
            val root = JSONObject(text)
            // A missing or non-numeric "code" defaults to -1 and fails. The new token is the
            // "data" string itself, and a missing or blank value becomes null.
            if (root.optInt("code", -1) != 0) null
            else root.optString("data").takeIf { it.isNotBlank() }
        } finally {
            // Runs on every path, including the early null returns above.
            connection.disconnect()
        }
    }

    /** 根据 userId 查用户信息，返回 data.AdminRole.TypeDto.TypeName（失败或为空时返回 null）。 */
    suspend fun fetchRoleTypeName(session: Session): String? = withContext(Dispatchers.IO) {
        // roleTypeOf yields "" when any level is missing, and this turns that case into null too.
        runCatching { requestRoleType(session) }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun requestRoleType(session: Session): String? {
        val url = URL("https://crm.example$INFO_PATH")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${session.token}")
            }
            ApiSign.apply(connection)
            // The user is looked up by session.userId, sent under "Id".
            val body = JSONObject().put("Id", session.userId).toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (!ok) return null
            val root = JSONObject(text)
            if (root.optInt("code", -1) != 0) return null
            roleTypeOf(root.optJSONObject("data"))
        } finally {
            connection.disconnect()
        }
    }

    /** 从 data 中取 AdminRole.TypeDto.TypeName。 */
    private fun roleTypeOf(data: JSONObject?): String =
        data?.optJSONObject("AdminRole")?.optJSONObject("TypeDto")?.optString("TypeName").orEmpty()

    /**
     * 发起登录。所有失败（网络、HTTP 异常、服务端错误码）都收敛为
     * [LoginResult.Failure]，不向上抛异常。
     */
    suspend fun login(userName: String, password: String, code: String): LoginResult =
        withContext(Dispatchers.IO) {
            // parse already turns malformed JSON into a Failure, so anything caught here comes
            // from the connection, reported as a network failure.
            runCatching { request(userName, password, code) }
                .getOrElse { LoginResult.Failure("网络连接失败，请检查网络后重试") }
        }

    private fun request(userName: String, password: String, code: String): LoginResult {
        val body = JSONObject()
            .put("UserName", userName)
            .put("Password", password)
            .put("Code", code)
            .toString()

        val url = URL("https://crm.example$LOGIN_PATH")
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
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val httpOk = connection.responseCode in 200..299
            val text = (if (httpOk) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            // responseCode is cached after the first read. A 500, for example, yields
            // "服务器响应异常（500）".
            if (!httpOk) return LoginResult.Failure("服务器响应异常（${connection.responseCode}）")
            parse(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(text: String): LoginResult {
        // A body that is not a JSON object gives a format-error Failure rather than an exception.
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return LoginResult.Failure("服务器返回数据格式异常")

        // An absent "code" also becomes -1, which message maps to the wrong-credentials text.
        val code = root.optInt("code", -1)
        if (code != 0) {
            return LoginResult.Failure(message(code, root.optString("msg")))
        }

        val data = root.optJSONObject("data")
            ?: return LoginResult.Failure("登录失败，请稍后重试")
        val account = data.optString("UserName")
        // Falls back to the account name, so RealName "" with UserName "u01" gives realName "u01".
        val displayName = data.optString("RealName").ifBlank { account }
        val roleName = roleTypeOf(data)
        return LoginResult.Success(
            Session(
                token = data.optString("Token"),
                userId = data.optString("Id"),
                userName = account,
                realName = displayName,
                roleTypeName = roleName,
            ),
        )
    }

    /**
     * 402 and -1 get fixed texts. Any other code uses the server's "msg" if it is non-blank, or
     * else a generic text, so 500 with an empty msg gives "登录失败（500）".
     */
    private fun message(code: Int, serverMessage: String?): String = when (code) {
        402 -> "请求校验失败，请校准手机时间后重试"
        -1 -> "用户名或密码错误"
        else -> serverMessage?.takeIf { it.isNotBlank() } ?: "登录失败（$code）"
    }
}
