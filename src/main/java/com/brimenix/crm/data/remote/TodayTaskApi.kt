/*
 * Loads the session user's tasks of one type by paging through the list endpoint on the IO
 * dispatcher. loadAll drives fetchAll, which calls request page by page and merges the rows;
 * request builds the JSON body, sends it with a bearer token and parses each row through
 * parseTask. A 401 becomes TokenExpiredException, which loadAll answers with one token refresh and
 * a full retry. Any other exception becomes a Failure carrying its message.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.TodayTask
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 今日计划列表：POST /api/TodayTask/List。
 *
 * 响应为 {"code":0,"count":N,"data":[...]}。
 */
object TodayTaskApi {
    private const val PATH = "/api/TodayTask/List"
    private const val PAGE_SIZE = 200
    /**
     * Caps one load at 200 × 20 = 4,000 tasks, even when the server's count is larger.
     */
    private const val MAX_PAGES = 20

    suspend fun loadAll(session: Session, taskType: String, context: Context): TodayTaskListResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    fetchAll(session, taskType)
                } catch (_: TokenExpiredException) {
                    // A null refresh ends the load with a Failure instead of retrying.
                    val refreshed = TokenRefresher.refresh(context, session)
                        ?: return@withContext TodayTaskListResult.Failure("登录已过期，请重新登录")
                    // The retry restarts from page 1 with the new token, so earlier pages are
                    // discarded. A second 401 reaches the outer catch as a Failure.
                    fetchAll(refreshed, taskType)
                }
            } catch (e: Exception) {
                // Covers network, HTTP and JSON errors from either attempt; messages raised by
                // error() are shown to the user as written.
                TodayTaskListResult.Failure(e.message ?: "任务加载失败，请稍后重试")
            }
        }

    private fun fetchAll(session: Session, taskType: String): TodayTaskListResult {
        val all = mutableListOf<TodayTask>()
        var page = 1
        var total = 0
        // Example: count 450 gives pages of 200, 200 and 50. After page 3, all.size is 450, which
        // equals total, so the loop stops.
        do {
            val (items, count) = request(session, taskType, page)
            total = count
            all += items
            page++
        } while (all.size < total && page <= MAX_PAGES && items.isNotEmpty())
        return TodayTaskListResult.Success(all, total)
    }

    /** 返回 (本页任务, 服务端声明的总数 count)。 */
    private fun request(session: Session, taskType: String, page: Int): Pair<List<TodayTask>, Int> {
        val body = JSONObject()
            .put("page", page)
            .put("limit", PAGE_SIZE)
            .put(
                "data",
                JSONObject()
                    .put("UserId", session.userId)
                    .put("TaskType", taskType)
                    .put("MobileApp", true),
            )
            .toString()

        val conn = URL("https://crm.example$PATH").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // 401 is checked before the generic range check so that it takes the refresh path.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                error("服务器响应异常（${conn.responseCode}）")
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            val code = json.optInt("code", -1)
            // A missing code reads as -1 and fails. A blank msg falls back to a text that includes
            // the code.
            if (code != 0) error(json.optString("msg").ifBlank { "加载失败（$code）" })

            val arr = json.optJSONArray("data")
            val list = buildList {
                if (arr != null) for (i in 0 until arr.length()) add(parseTask(arr.getJSONObject(i)))
            }
            // With no count, the page size stands in, so fetchAll stops after this page.
            return list to json.optInt("count", list.size)
        } finally {
            // Runs on success and on every throw above.
            conn.disconnect()
        }
    }

    /**
     * Maps one row. IsOverdue defaults to false and OverdueDays to 0 when they are absent or not
     * parseable.
     */
    private fun parseTask(o: JSONObject): TodayTask = TodayTask(
        id = o.str("Id"),
        clueId = o.str("ClueId"),
        studentName = o.str("StudentName"),
        contact = o.str("Contact"),
        mobile = o.str("Mobile"),
        custorName = o.str("CustorName"),
        statusName = o.str("StatusName"),
        intentionName = o.str("IntentionName"),
        followDate = o.str("FollowDate"),
        txtContent = o.str("TxtContent"),
        isOverdue = o.optBoolean("IsOverdue", false),
        overdueDays = o.optInt("OverdueDays", 0),
        taskType = o.str("TaskType"),
        taskSource = o.str("TaskSource"),
        taskDate = o.str("TaskDate"),
    )

    /**
     * JSON null and missing keys both give "". Other values give their string form, so numbers
     * become text.
     */
    private fun JSONObject.str(key: String): String {
        val v = opt(key)
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }
}
