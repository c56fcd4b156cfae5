/*
 * ClueApi fetches clue lists, single clue details and clue updates through JSON HTTP calls, and
 * maps the answers to Clue objects and result types instead of throwing. Each public suspend
 * function moves to the IO dispatcher and runs its private request once. A 401 raises
 * TokenExpiredException, which triggers one refresh through TokenRefresher and one retry with the
 * new session. Any other exception, including one thrown during the refresh or the retry, becomes
 * a Failure holding the exception message or a fallback text. All three request helpers configure
 * the connection the same way before ApiSign.apply runs and the body is written.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/** 拉取客户（线索）列表。POST /api/Clue/List，分页。 */
object ClueApi {
    /**
     * Only the list request uses PATH; the detail and update URLs are written out in full.
     */
    private const val PATH = "/api/Clue/List"
    private const val PAGE_SIZE = 200
    /**
     * The loop checks this cap after pageNo is incremented, so fetchAll requests pages 1 through
     * 20 at most.
     */
    private const val MAX_PAGES = 20  // 安全上限 4000 条

    suspend fun loadAll(session: Session, context: Context): ClueListResult = withContext(Dispatchers.IO) {
        try {
            // The inner try catches only token expiry, so a second expiry during the retry reaches
            // the outer catch as an ordinary failure.
            try {
                fetchAll(session)
            } catch (e: TokenExpiredException) {
                val fresh = TokenRefresher.refresh(context, session)
                    ?: return@withContext ClueListResult.Failure("登录已过期，请重新登录")
                fetchAll(fresh)
            }
        } catch (e: Exception) {
            // An exception with a null message gets the generic fallback text, so the Failure
            // message is never null.
            ClueListResult.Failure(e.message ?: "客户数据加载失败，请稍后重试")
        }
    }

    /** 仅拉取最近的线索（一页）。 */
    suspend fun loadRecent(session: Session, context: Context, limit: Int = 100): ClueListResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    requestRecent(session, limit)
                } catch (e: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext ClueListResult.Failure("登录已过期，请重新登录")
                    requestRecent(fresh, limit)
                }
            } catch (e: Exception) {
                ClueListResult.Failure(e.message ?: "客户数据加载失败，请稍后重试")
            }
        }

    /**
     * This always asks for page 1 with the caller's limit, and total is the server count, not the
     * list size. For example, limit 100 and count 350 give 100 items with total 350, so the caller
     * can tell that more exist.
     */
    private fun requestRecent(session: Session, limit: Int): ClueListResult {
        val (page, total) = request(session, 1, limit)
        return ClueListResult.Success(page, total)
    }

    /**
     * total takes the count from the most recent page. With a count of 450, the pages return 200,
     * 200 and 50 items, and the loop stops after page 3 at 450 items.
     */
    private fun fetchAll(session: Session): ClueListResult {
        val all = mutableListOf<Clue>()
        var total = 0
        var pageNo = 1
        do {
            val (items, count) = request(session, pageNo)
            total = count
            all.addAll(items)
            pageNo++
        } while (all.size < total && pageNo <= MAX_PAGES && items.isNotEmpty())
        return ClueListResult.Success(all, total)
    }

    /**
     * The filter sent in data is the session's userId plus the MobileApp flag. The result pairs
     * the parsed items with the server's count.
     */
    private fun request(session: Session, page: Int, limit: Int = PAGE_SIZE): Pair<List<Clue>, Int> {
        val body = JSONObject()
            .put("page", page)
            .put("limit", limit)
            .put("data", JSONObject().put("UserId", session.userId).put("MobileApp", true))
            .toString()

        val conn = URL("https://api.example$PATH").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                // ApiSign.apply gets the connection after the method and headers are set and
                // before any body bytes are written.
                ApiSign.apply(this)
            }
            // Writing the body sends the request, so responseCode can only be read after this
            // line.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            // Only 401 is turned into TokenExpiredException, the signal the public wrappers use to
            // refresh and retry. Other statuses outside 200 to 299 throw a message that includes
            // the code.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val root = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            // A missing code field counts as -1 and so as an error. A blank msg is replaced by a
            // text that includes the code.
            val code = root.optInt("code", -1)
            if (code != 0) {
                val msg = root.optString("msg").ifBlank { "加载失败（$code）" }
                throw IllegalStateException(msg)
            }
            val arr = root.optJSONArray("data")
            val items = mutableListOf<Clue>()
            // A missing or non-array data field gives an empty list, not an error.
            if (arr != null) for (i in 0 until arr.length()) items.add(parseClue(arr.getJSONObject(i)))
            // If count is missing, the number of parsed items is used instead.
            return items to root.optInt("count", items.size)
        } finally {
            // disconnect runs in finally, so the connection is released on a normal return and on
            // a throw alike.
            conn.disconnect()
        }
    }

    /**
     * 查询线索详情。POST /api/Clue/Info（HTTPS + sign），body {"Id":...,"MobileApp":true}。
     */
    suspend fun info(session: Session, context: Context, id: String): ClueInfoResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    requestInfo(session, id)
                } catch (e: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext ClueInfoResult.Failure("登录已过期，请重新登录")
                    requestInfo(fresh, id)
                }
            } catch (e: Exception) {
                ClueInfoResult.Failure(e.message ?: "线索详情加载失败，请稍后重试")
            }
        }

    /**
     * A nonzero code throws here and reaches the wrapper's catch. A missing data object instead
     * returns a not-found Failure directly.
     */
    private fun requestInfo(session: Session, id: String): ClueInfoResult {
        val body = JSONObject()
            .put("Id", id)
            .put("MobileApp", true)
            .toString()
        val conn = URL("https://api.example/api/Clue/Info").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val root = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val code = root.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException(root.optString("msg").ifBlank { "加载失败（$code）" })
            }
            val data = root.optJSONObject("data")
                ?: return ClueInfoResult.Failure("未找到线索")
            return ClueInfoResult.Success(parseClue(data))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 修改线索。PUT /api/Clue/Update（HTTPS + sign）。
     */
    suspend fun save(session: Session, context: Context, body: JSONObject): ClueSaveResult =
        withContext(Dispatchers.IO) {
            try {
                try {
                    requestSave(session, body)
                } catch (e: TokenExpiredException) {
                    val fresh = TokenRefresher.refresh(context, session)
                        ?: return@withContext ClueSaveResult.Failure("登录已过期，请重新登录")
                    requestSave(fresh, body)
                }
            } catch (e: Exception) {
                ClueSaveResult.Failure(e.message ?: "保存失败，请稍后重试")
            }
        }

    /**
     * The caller's JSONObject is sent unchanged. Unlike the list and detail helpers, a nonzero
     * code returns Failure instead of throwing, and only HTTP errors throw.
     */
    private fun requestSave(session: Session, body: JSONObject): ClueSaveResult {
        val conn = URL("https://api.example/api/Clue/Update").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "PUT"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val root = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return if (root.optInt("code", -1) == 0) ClueSaveResult.Success
            else ClueSaveResult.Failure(root.optString("msg").ifBlank { "保存失败" })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A missing key and an explicit JSON null both give an empty string; other values are turned
     * into text, for example the number 42 becomes "42".
     */
    private fun str(o: JSONObject, key: String): String {
        val v = o.opt(key)
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }

    /**
     * Every field goes through str, so a Clue built here holds no nulls, and absent keys become
     * empty strings. Some JSON keys differ from the property names, for example projectName reads
     * IntendedProjectsName.
     */
    private fun parseClue(o: JSONObject) = Clue(
        id = str(o, "Id"),
        studentName = str(o, "StudentName"),
        contact = str(o, "Contact"),
        mobile = str(o, "Mobile"),
        statusName = str(o, "StatusName"),
        intentionName = str(o, "IntentionName"),
        custorName = str(o, "CustorName"),
        projectName = str(o, "IntendedProjectsName"),
        cityName = str(o, "CityName"),
        userName = str(o, "UserName"),
        createdTime = str(o, "Created_Time"),
        provinceName = str(o, "ProvinceName"),
        alternateMobile = str(o, "AlternateMobile"),
        wxCode = str(o, "WxCode"),
        remark = str(o, "Remark"),
        provideUserName = str(o, "ProvideUserName"),
        createdByName = str(o, "Created_ByName"),
        successProjectName = str(o, "SuccessProjectName"),
        intentionId = str(o, "IntentionId"),
        statusId = str(o, "StatusId"),
        successProject = str(o, "SuccessProject"),
        provinceId = str(o, "ProvinceId"),
        cityId = str(o, "CityId"),
        custorId = str(o, "CustorId")
    )
}
