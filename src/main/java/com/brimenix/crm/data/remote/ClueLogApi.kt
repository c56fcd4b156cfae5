/*
 * Fetches follow-up records over HTTPS and saves edits to them, returning result objects for the
 * caller instead of throwing. loadAll walks the list endpoint page by page through request and
 * parse, filtered to the logged-in user. loadByClue and save each make one call through
 * requestByClue or requestSave. When that call signals a 401 with TokenExpiredException, they
 * refresh the session once and repeat the call. Every request runs on Dispatchers.IO, sends a JSON
 * body with a Bearer token and the ApiSign signature, and treats a response whose "code" is not 0
 * as a failure.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.ClueLog
import com.brimenix.crm.data.FollowUp
import com.brimenix.crm.data.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ClueLogApi {

    /**
     * Shared by both list calls: loadAll filters by Updated_By, and requestByClue filters by
     * ClueId.
     */
    private const val PATH = "/api/ClueLog/List"

    // 回访列表每页条数
    private const val PAGE_SIZE = 200

    // 全量加载最多拉多少页，防止异常数据里死循环
    private const val MAX_PAGES = 20

    /** 一次性加载当前登录用户的全部回访记录。 */
    suspend fun loadAll(session: Session): FollowUpResult = withContext(Dispatchers.IO) {
        // Any exception from a page ends the whole load with a Failure, and pages already fetched
        // are dropped. This includes a non-2xx status or a non-zero code.
        try {
            val all = ArrayList<FollowUp>()
            var page = 1
            // Reassigned from every page, so the count from the last page fetched is the one
            // reported in Success.
            var total = 0
            // 以服务器返回的 count 为准判断是否拉完；异常数据做兜底（空页 / 已超最大页数）防死循环
            while (true) {
                val (items, count) = request(session, page)
                total = count
                all.addAll(items)
                // Example with count 450 and PAGE_SIZE 200: pages 1 and 2 give 400 items, and page
                // 3 gives 50. Then 450 >= 450 stops the loop. When the server omits count, request
                // falls back to that page's item count, which is at most all.size, so the loop
                // stops after that page.
                val done = all.size >= total || page >= MAX_PAGES || items.isEmpty()
                if (done) break
                page++
            }
            FollowUpResult.Success(all, total)
        } catch (error: Throwable) {
            FollowUpResult.Failure(error.message ?: "回访数据加载失败，请稍后重试")
        }
    }

    /** 加载某个线索的全部回访记录（客户详情用）。登录过期自动刷新重试。 */
    suspend fun loadByClue(session: Session, context: Context, clueId: String): ClueLogListResult =
        withContext(Dispatchers.IO) {
            try {
                // The inner try only catches the expired-token case. A second 401 on the retry
                // throws again and falls to the outer catch, which turns it into a Failure using
                // its message or the generic text.
                try {
                    requestByClue(session, clueId)
                } catch (expired: TokenExpiredException) {
                    // A null from the refresh ends with a login-expired Failure, and no retry is
                    // made.
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext ClueLogListResult.Failure("登录已过期，请重新登录")
                    requestByClue(fresh, clueId)
                }
            } catch (error: Exception) {
                ClueLogListResult.Failure(error.message ?: "回访记录加载失败，请稍后重试")
            }
        }

    /**
     * Makes a single request for page 1 with limit 1000 and no further paging, so the result holds
     * at most what that one page returns.
     */
    private fun requestByClue(session: Session, clueId: String): ClueLogListResult {
        val payload = JSONObject()
            .put("page", 1)
            .put("limit", 1000)
            .put("data", JSONObject().put("ClueId", clueId))
            .toString()
        val connection = URL("https://service.example$PATH").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Thrown as TokenExpiredException so the caller can refresh and retry. Other errors
            // use IllegalStateException and go straight to the caller's Failure.
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw TokenExpiredException()
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${connection.responseCode}）")
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) != 0) {
                throw IllegalStateException(json.optString("msg").ifBlank { "加载失败" })
            }
            // A response without a data array is a successful empty list, not an error.
            val data = json.optJSONArray("data") ?: return ClueLogListResult.Success(emptyList())
            val logs = ArrayList<ClueLog>()
            for (index in 0 until data.length()) logs += parseLog(data.getJSONObject(index))
            return ClueLogListResult.Success(logs)
        } finally {
            // Runs on every exit path, including the early return for a missing data array and any
            // thrown error.
            connection.disconnect()
        }
    }

    /**
     * isCall is true only when RecordType is exactly "call". A missing or null field becomes ""
     * through str and gives false.
     */
    private fun parseLog(o: JSONObject): ClueLog = ClueLog(
        id = str(o, "Id"),
        clueId = str(o, "ClueId"),
        intentionName = str(o, "IntentionName"),
        statusName = str(o, "StatusName"),
        content = str(o, "TxtContent"),
        followDate = str(o, "FollowDate"),
        successProjectName = str(o, "SuccessProjectName"),
        updatedByName = str(o, "Updated_ByName"),
        createdTime = str(o, "Created_Time"),
        isCall = str(o, "RecordType") == "call",
    )

    /** 保存回访。登录过期自动刷新重试。 */
    suspend fun save(session: Session, context: Context, body: JSONObject): ClueLogSaveResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    requestSave(session, body)
                } catch (expired: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext ClueLogSaveResult.Failure("登录已过期，请重新登录")
                    requestSave(fresh, body)
                }
            } catch (error: Exception) {
                ClueLogSaveResult.Failure(error.message ?: "保存失败，请稍后重试")
            }
        }

    /**
     * Unlike requestByClue, a non-zero code comes back as a Failure carrying the server msg
     * instead of being thrown. Only a 401, other non-2xx statuses and I/O or parse errors throw.
     */
    private fun requestSave(session: Session, body: JSONObject): ClueLogSaveResult {
        val connection = URL("https://service.example/api/ClueLog/Update").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "PUT"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw TokenExpiredException()
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${connection.responseCode}）")
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) == 0) return ClueLogSaveResult.Success
            return ClueLogSaveResult.Failure(json.optString("msg").ifBlank { "保存失败" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns one page's items together with the server's total count. A 401 here is a plain
     * IllegalStateException, so loadAll reports it as a Failure with no token refresh.
     */
    private fun request(session: Session, page: Int): Pair<List<FollowUp>, Int> {
        val payload = JSONObject()
            .put("page", page)
            .put("limit", PAGE_SIZE)
            .put("data", JSONObject().put("Updated_By", session.userId)) // 查询回访记录的人 = 当前登录用户
            .toString()

        val connection = URL("https://service.example$PATH").openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this) // 请求签名
            }

            // The body has to be written before responseCode is read, because reading the status
            // completes the request.
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw IllegalStateException("登录已过期，请重新登录")
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${connection.responseCode}）")
            }

            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            val code = json.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException(json.optString("msg").ifBlank { "加载失败（$code）" })
            }

            val data = json.optJSONArray("data")
            val items = ArrayList<FollowUp>()
            if (data != null) {
                for (index in 0 until data.length()) items += parse(data.getJSONObject(index))
            }
            // If count is absent, the page's own size is used as the total.
            return items to json.optInt("count", items.size)
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(o: JSONObject): FollowUp = FollowUp(
        id = str(o, "Id"),
        clueId = str(o, "ClueId"),
        clueName = str(o, "ClueName"),
        mobile = str(o, "Mobile"),
        followDate = str(o, "FollowDate"),
        content = str(o, "TxtContent"),
        intentionName = str(o, "IntentionName"),
        projectName = str(o, "IntendedProjectsName"),
        updatedByName = str(o, "Updated_ByName"),
        createdTime = str(o, "Created_Time"),
    )

    // 字段可能为 null / 缺失，统一转成字符串，避免出现 "null" 字样
    private fun str(o: JSONObject, key: String): String {
        // opt gives null for a missing key and JSONObject.NULL for an explicit JSON null.
        val v = o.opt(key)
        // Both cases map to "". Numbers and booleans come back through toString, so 12 becomes
        // "12".
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }
}
