package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.ClueMessage
import com.brimenix.crm.data.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 线索到期消息（`/api/ClueMessage/List`）。 */
object ClueMessageApi {
    /** 全量加载时每页条数。 */
    private const val PAGE_SIZE = 200

    /** 全量加载的页数上限。 */
    private const val MAX_PAGES = 10

    /** 全量加载消息列表：按 count 判断是否还有更多页，循环取完。 */
    suspend fun loadAll(session: Session, context: Context): ClueMessageListResult = withContext(Dispatchers.IO) {
        try {
            try {
                fetchAll(session)
            } catch (e: TokenExpiredException) {
                val renewed = TokenRefresher.refresh(context, session)
                    ?: return@withContext ClueMessageListResult.Failure("登录已过期，请重新登录")
                fetchAll(renewed)
            }
        } catch (e: Exception) {
            ClueMessageListResult.Failure(e.message ?: "消息加载失败，请稍后重试")
        }
    }

    /**
     * 拉取最近的消息（默认前 100 条），只请求一页，不像 [loadAll] 那样翻页取完。
     */
    suspend fun loadRecent(
        session: Session,
        context: Context,
        limit: Int = 100,
    ): ClueMessageListResult = withContext(Dispatchers.IO) {
        try {
            try {
                requestRecent(session, limit)
            } catch (e: TokenExpiredException) {
                val renewed = TokenRefresher.refresh(context, session)
                    ?: return@withContext ClueMessageListResult.Failure("登录已过期，请重新登录")
                requestRecent(renewed, limit)
            }
        } catch (e: Exception) {
            ClueMessageListResult.Failure(e.message ?: "消息加载失败，请稍后重试")
        }
    }

    /** 拉一页即返回，不累计 count。 */
    private fun requestRecent(session: Session, limit: Int): ClueMessageListResult {
        val (list, count) = requestList(session, page = 1, limit = limit)
        return ClueMessageListResult.Success(list, count)
    }

    /** 轻量：仅取未读总数。 */
    suspend fun unreadCount(session: Session, context: Context): Int = withContext(Dispatchers.IO) {
        try {
            try {
                readCount(session)
            } catch (e: TokenExpiredException) {
                val renewed = TokenRefresher.refresh(context, session) ?: return@withContext 0
                readCount(renewed)
            }
        } catch (e: Exception) {
            0
        }
    }

    /** 标记单条已读。 */
    suspend fun markRead(session: Session, context: Context, id: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                try {
                    post(session, READ_PATH, JSONObject().put("Id", id))
                } catch (e: TokenExpiredException) {
                    val renewed = TokenRefresher.refresh(context, session) ?: return@withContext false
                    post(renewed, READ_PATH, JSONObject().put("Id", id))
                }
                true
            } catch (e: Exception) {
                false
            }
        }

    /** 全部标记已读。 */
    suspend fun markAllRead(session: Session, context: Context): Boolean =
        withContext(Dispatchers.IO) {
            try {
                try {
                    post(session, READ_ALL_PATH, JSONObject())
                } catch (e: TokenExpiredException) {
                    val renewed = TokenRefresher.refresh(context, session) ?: return@withContext false
                    post(renewed, READ_ALL_PATH, JSONObject())
                }
                true
            } catch (e: Exception) {
                false
            }
        }

    /** 串行取完所有页：一页取不完（count > 已取）就翻下一页，直到取完或页数封顶。 */
    private fun fetchAll(session: Session): ClueMessageListResult {
        val all = mutableListOf<ClueMessage>()
        var page = 1
        var total = 0
        while (true) {
            val (list, count) = requestList(session, page)
            total = count
            all.addAll(list)
            page++
            if (all.size >= total || page > MAX_PAGES || list.isEmpty()) break
        }
        return ClueMessageListResult.Success(all, total)
    }

    /** 取一页，返回 (本页消息, 服务端 count)。 */
    private fun requestList(
        session: Session,
        page: Int,
        limit: Int = PAGE_SIZE,
    ): Pair<List<ClueMessage>, Int> {
        val body = JSONObject()
            .put("page", page)
            .put("limit", limit)
            .put("data", JSONObject().put("MobileApp", true))
        val json = post(session, LIST_PATH, body)
        val arr = json.optJSONArray("data")
        val list = arr?.let { a ->
            (0 until a.length()).map { parse(a.getJSONObject(it)) }
        } ?: emptyList()
        val count = json.optInt("count", list.size)
        return list to count
    }

    private fun readCount(session: Session): Int {
        val json = post(session, UNREAD_PATH, JSONObject())
        return json.optInt("data", 0)
    }

    private fun post(session: Session, path: String, body: JSONObject): JSONObject {
        val url = URL("https://service.example" + path)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            ApiSign.apply(connection)
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw TokenExpiredException()
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${connection.responseCode}）")
            }
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            val code = json.optInt("code", -1)
            if (code != 0) {
                val msg = json.optString("msg").ifBlank { "加载失败（$code）" }
                throw IllegalStateException(msg)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(o: JSONObject) = ClueMessage(
        id = str(o, "Id"),
        msgType = str(o, "MsgType"),
        msgTypeName = str(o, "MsgTypeName"),
        studentName = str(o, "StudentName"),
        mobile = str(o, "Mobile"),
        projectName = str(o, "ProjectName"),
        content = str(o, "Content"),
        isRead = o.optBoolean("IsRead", false),
        createdTime = str(o, "Created_Time"),
    )

    private fun str(o: JSONObject, key: String): String = o.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

    private const val LIST_PATH = "/api/ClueMessage/List"
    private const val UNREAD_PATH = "/api/ClueMessage/UnreadCount"
    private const val READ_PATH = "/api/ClueMessage/Read"
    private const val READ_ALL_PATH = "/api/ClueMessage/ReadAll"
}
