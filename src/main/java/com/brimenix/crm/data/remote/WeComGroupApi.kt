/*
 * Fetches the WeCom group member list by POSTing an empty JSON body on the IO dispatcher, and
 * turns every outcome into a WeComGroupResult. In load, a 401 surfaces as TokenExpiredException
 * and leads to one refresh and a second request; any other exception becomes a Failure carrying
 * its message. request checks the HTTP status, then the envelope code, then maps each element of
 * data through parseGroup.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.WeComGroup
import com.brimenix.crm.data.WeComMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 群信息列表接口。
 * 请求由 ApiSign 签名，401 自动刷新 token 重试一次。
 */
object WeComGroupApi {

    private const val PATH = "/api/WeComGroup/MemberList"

    suspend fun load(session: Session, context: Context): WeComGroupResult = withContext(Dispatchers.IO) {
        try {
            try {
                // If the retried request throws TokenExpiredException again, it is not caught here
                // and reaches the outer catch like any other error.
                request(session)
            } catch (e: TokenExpiredException) {
                val fresh = TokenRefresher.refresh(context, session)
                    ?: return@withContext WeComGroupResult.Failure("登录已过期，请重新登录")
                request(fresh)
            }
        } catch (e: Exception) {
            WeComGroupResult.Failure(e.message ?: "群信息加载失败，请稍后重试")
        }
    }

    private fun request(session: Session): WeComGroupResult {
        val url = URL("https://backend.example$PATH")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            // The 401 check comes before the generic 2xx range check, so that status takes the
            // refresh path in load instead of becoming an IllegalStateException.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }

            val raw = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(raw)
            val code = root.optInt("code", -1)
            val msg = root.optString("msg")
            // An envelope without code reads as -1 and fails; if msg is blank, the message is then
            // 加载失败（-1）.
            if (code != 0) throw IllegalStateException(msg.ifBlank { "加载失败（$code）" })

            val arr = root.optJSONArray("data")
            val list = mutableListOf<WeComGroup>()
            // A missing or non-array data field gives an empty list instead of an error.
            arr?.let {
                for (i in 0 until it.length()) list.add(parseGroup(it.getJSONObject(i)))
            }
            // 列表为空时，非默认提示的 msg 作为提示信息返回
            return WeComGroupResult.Success(
                items = list,
                notice = if (list.isEmpty() && msg.isNotBlank() && !msg.contains("默认")) msg else null
            )
        } finally {
            // Runs on every path, including the TokenExpiredException thrown above, before load
            // tries again.
            conn.disconnect()
        }
    }

    private fun parseGroup(o: JSONObject): WeComGroup = WeComGroup(
        chatId = o.str("ChatId"),
        groupName = o.str("GroupName"),
        ownerName = o.str("OwnerName"),
        projectNames = o.str("ProjectNames"),
        custorName = o.str("CustorName"),
        channelSource = o.str("ChannelSource"),
        memberCount = o.optInt("MemberCount", 0),
        corpCount = o.optInt("CorpCount", 0),
        extCount = o.optInt("ExtCount", 0),
        boundCount = o.optInt("BoundCount", 0),
        members = o.optJSONArray("Members")?.let { arr ->
            List(arr.length()) { i ->
                val m = arr.getJSONObject(i)
                WeComMember(
                    userId = m.str("UserId"),
                    name = m.str("Name"),
                    weChatNickname = m.str("WeChatNickname"),
                    typeName = m.str("TypeName"),
                    companyName = m.str("CompanyName"),
                    bindStatus = m.str("BindStatus")
                )
            }
        } ?: emptyList()
    )

    /**
     * Absent keys and JSON null both give an empty string, and numbers become text, so 12 gives
     * "12".
     */
    private fun JSONObject.str(key: String): String = opt(key)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
}
