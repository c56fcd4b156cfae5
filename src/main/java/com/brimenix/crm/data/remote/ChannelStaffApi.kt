/*
 * Reads and updates whether channel staff are on duty or on leave, using two JSON calls to a fixed
 * host that run on the IO dispatcher. Each public call first tries the session's token. If the
 * server answers 401, the call refreshes once through TokenRefresher and retries with the returned
 * session; a null refresh gives a login-expired failure. All traffic goes through postJson, which
 * adds a Bearer header, lets ApiSign adjust the connection and turns non-2xx statuses into
 * exceptions. Any exception becomes a Failure that carries its message.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.ChannelStaff
import com.brimenix.crm.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 渠道员工在职状态读写。
 *  - List：查询在职/请假离职员工
 *  - SetLeave：设置「在职」或「请假离职」
 *
 * List 为 POST，SetLeave 为 PUT，均为 JSON，封装在同一个类中。token 过期时自动刷新。
 */
object ChannelStaffApi {

    private const val HOST = "https://server.example"
    private const val LIST_PATH = "/api/ChannelStaff/List"
    private const val LEAVE_PATH = "/api/ChannelStaff/SetLeave"

    /** [isLeave]=false 查在职，true 查请假离职。401 自动刷新重试一次。 */
    suspend fun load(session: Session, context: Context, isLeave: Boolean): StaffListResult =
        withContext(Dispatchers.IO) {
            // The outer catch also covers the retry, so a second TokenExpiredException becomes a
            // Failure and no second refresh happens.
            try {
                try {
                    requestList(session, isLeave)
                } catch (t: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext StaffListResult.Failure("登录已过期，请重新登录")
                    requestList(fresh, isLeave)
                }
            } catch (e: Exception) {
                // This fallback text is used only when the exception's message is null.
                StaffListResult.Failure(e.message ?: "员工列表加载失败，请稍后重试")
            }
        }

    /** 设置在职/请假离职。401 自动刷新重试一次。 */
    suspend fun setLeave(session: Session, context: Context, id: String, isLeave: Boolean): StaffActionResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    requestSetLeave(session, id, isLeave)
                } catch (t: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext StaffActionResult.Failure("登录已过期，请重新登录")
                    requestSetLeave(fresh, id, isLeave)
                }
            } catch (e: Exception) {
                StaffActionResult.Failure(e.message ?: "操作失败，请稍后重试")
            }
        }

    private fun requestList(session: Session, isLeave: Boolean): StaffListResult {
        // Only page 1 with at most 200 rows is requested, so staff beyond the first 200 are not
        // returned.
        val body = JSONObject().put("page", 1).put("limit", 200)
            .put("data", JSONObject().put("IsLeave", isLeave))
            .toString()
        val root = postJson(session, LIST_PATH, body, "POST")

        // A missing "code" reads as -1 and counts as failure. The exception thrown here is turned
        // into a Failure by load's catch.
        if (root.optInt("code", -1) != 0) {
            val msg = root.optString("msg")
            throw IllegalStateException(msg.ifBlank { "加载失败（${root.optInt("code", -1)}）" })
        }

        val data = root.optJSONArray("data")
        val items = ArrayList<ChannelStaff>()
        if (data != null) {
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                items.add(parse(o))
            }
        }
        return StaffListResult.Success(items)
    }

    private fun requestSetLeave(session: Session, id: String, isLeave: Boolean): StaffActionResult {
        val body = JSONObject().put("Id", id).put("IsLeave", isLeave).toString()
        val root = postJson(session, LEAVE_PATH, body, "PUT")
        // Unlike requestList, a non-zero code returns Failure directly instead of throwing.
        return if (root.optInt("code", -1) == 0) {
            StaffActionResult.Success
        } else {
            val msg = root.optString("msg")
            StaffActionResult.Failure(msg.ifBlank { "操作失败（${root.optInt("code", -1)}）" })
        }
    }

    /** 发一个带 Bearer 头的 JSON 请求，返回解析后的根对象。401 抛 TokenExpiredException。 */
    private fun postJson(session: Session, path: String, body: String, method: String): JSONObject {
        val conn = URL("$HOST$path").openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
            }
            // Signing runs after the headers are set and before the body is written, because
            // writing the output stream starts sending the request.
            ApiSign.apply(conn)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // The first read of responseCode waits for the response. A 401 sends the caller down
            // its refresh-and-retry path.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw TokenExpiredException()
            }
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(o: JSONObject): ChannelStaff = ChannelStaff(
        id = str(o, "Id"),
        realName = str(o, "RealName"),
        userName = str(o, "UserName"),
        mobile = str(o, "Mobile"),
        roleName = str(o, "RoleName"),
        isLeave = o.optBoolean("IsLeave", false),
        leaveTime = str(o, "LeaveTime")
    )

    private fun str(o: JSONObject, key: String): String {
        val v = o.opt(key)
        // A missing key or a JSON null gives "". Any other value is turned into text with
        // toString, so the number 5 becomes "5".
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }
}
