/*
 * Fetches and updates follow-up call records through a JSON HTTP API and returns result objects
 * instead of throwing. Both public loaders go through load, which runs fetchAll on the IO
 * dispatcher. fetchAll calls request page by page and collects the parsed records. A 401 response
 * is thrown as TokenExpiredException, so load and update refresh the session once through
 * TokenRefresher and run the whole operation again. Any other exception becomes a Failure carrying
 * its message or a fallback text.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 回访记录接口：
 * 列表：POST CallRecord/List，{"page","limit","data":{["ClueId":...]}}；
 * 更新：PUT CallRecord/Update。
 */
object CallRecordApi {

    /** 每页条数 */
    private const val PAGE_SIZE = 200
    /** 最多翻 20 页（4000 条） */
    private const val MAX_PAGES = 20
    /**
     * Only request builds its URL from PATH; requestUpdate uses its own full URL.
     */
    private const val PATH = "/api/CallRecord/List"

    /** 拉取全部回访记录 */
    suspend fun loadAll(session: Session, context: Context): CallRecordResult =
        load(session, context, clueId = null)

    /** 按线索拉取回访记录 */
    suspend fun loadByClue(session: Session, context: Context, clueId: String): CallRecordResult =
        load(session, context, clueId)

    /** 内部统一：分页拉全（带 ClueId 即按线索，否则全量）。token 过期自动刷新重试一次 */
    private suspend fun load(session: Session, context: Context, clueId: String?): CallRecordResult =
        withContext(Dispatchers.IO) {
            // The outer catch also receives a second TokenExpiredException thrown by the retry, so
            // a repeated expiry ends as a Failure rather than another refresh.
            try {
                try {
                    fetchAll(session, clueId)
                } catch (e: TokenExpiredException) {
                    // A null refresh returns the re-login Failure at once, without calling
                    // fetchAll again.
                    val refreshed = TokenRefresher.refresh(context, session)
                        ?: return@withContext CallRecordResult.Failure("登录已过期，请重新登录")
                    // The retry starts over at page 1, because the records gathered before the
                    // expiry live only in the aborted fetchAll call.
                    fetchAll(refreshed, clueId)
                }
            } catch (e: Exception) {
                CallRecordResult.Failure(e.message ?: "回访数据加载失败，请稍后重试")
            }
        }

    /**
     * Worked case with count 450 and PAGE_SIZE 200: page 1 gives 200 records, page 2 gives 400 and
     * page 3 gives 450, and the loop stops because all.size equals total. With count 10000 the
     * loop stops after page 20 at 4000 records, yet Success still reports total 10000.
     */
    private fun fetchAll(session: Session, clueId: String?): CallRecordResult {
        val all = ArrayList<CallRecord>()
        var page = 1
        // Each page overwrites total, so the count from the last page fetched is the one returned.
        var total: Int
        do {
            val (records, count) = request(session, page, clueId)
            total = count
            all.addAll(records)
            page++
            // 拉满 count 条、最多 MAX_PAGES 页、末页为空都停
        } while (all.size < total && page <= MAX_PAGES && records.isNotEmpty())
        return CallRecordResult.Success(all, total)
    }

    /**
     * PUT CallRecord/Update 更新一条回访记录。token 过期自动刷新重试一次。
     * @param statusExplicit 仅在 statusId 非 null 时随之提交。
     */
    suspend fun update(
        session: Session,
        context: Context,
        recordId: String,
        intentionId: String?,
        statusId: String?,
        statusExplicit: Boolean,
        successProject: String?,
        followDate: String?,
        callResult: String?,
        remark: String?,
        txtContent: String?,
    ): CallRecordSaveResult = withContext(Dispatchers.IO) {
        // intentionId/statusId/successProject 为 null 时不入参
        val payload = JSONObject()
            .put("Id", recordId)
            .put("FollowDate", followDate)
            .put("CallResult", callResult)
            .put("Remark", remark)
            .put("TxtContent", txtContent)
        if (intentionId != null) payload.put("IntentionId", intentionId)
        // statusExplicit is sent only together with StatusId; when statusId is null it is dropped.
        if (statusId != null) {
            payload.put("StatusId", statusId)
            payload.put("StatusExplicit", statusExplicit)
        }
        if (successProject != null) payload.put("SuccessProject", successProject)
        // The same payload object is sent again on the retry, unchanged.
        try {
            try {
                requestUpdate(session, payload)
            } catch (e: TokenExpiredException) {
                val refreshed = TokenRefresher.refresh(context, session)
                    ?: return@withContext CallRecordSaveResult.Failure("登录已过期，请重新登录")
                requestUpdate(refreshed, payload)
            }
        } catch (e: Exception) {
            CallRecordSaveResult.Failure(e.message ?: "保存失败，请稍后重试")
        }
    }

    private fun requestUpdate(session: Session, body: JSONObject): CallRecordSaveResult {
        val conn = URL("https://api.example/api/CallRecord/Update").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "PUT"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                // ApiSign.apply is called after the other headers and before outputStream is
                // opened, because request properties can no longer be changed once the connection
                // is made.
                ApiSign.apply(this)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // The 401 check comes before the 2xx check so that an expired token is told apart from
            // other HTTP errors.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            // A missing code reads as -1 and counts as a failure. A blank msg falls back to a text
            // that includes the code.
            val code = root.optInt("code", -1)
            if (code != 0) {
                val msg = root.optString("msg").ifBlank { "保存失败（$code）" }
                throw IllegalStateException(msg)
            }
            return CallRecordSaveResult.Success
        } finally {
            conn.disconnect()
        }
    }

    private fun request(session: Session, page: Int, clueId: String?): Pair<List<CallRecord>, Int> {
        val data = JSONObject()
        // A blank clueId is treated like null, so data is sent as an empty object and all records
        // are requested.
        if (!clueId.isNullOrBlank()) data.put("ClueId", clueId)
        val body = JSONObject()
            .put("page", page)
            .put("limit", PAGE_SIZE)
            .put("data", data)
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
                ApiSign.apply(this)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            val code = root.optInt("code", -1)
            if (code != 0) {
                val msg = root.optString("msg").ifBlank { "加载失败（$code）" }
                throw IllegalStateException(msg)
            }
            // A missing data array gives an empty page, and an empty page ends the loop in
            // fetchAll.
            val arr = root.optJSONArray("data")
            val records = ArrayList<CallRecord>()
            if (arr != null) {
                for (i in 0 until arr.length()) records.add(parse(arr.getJSONObject(i)))
            }
            // When count is absent, the page size stands in for it. For example, 200 records and
            // no count give a total of 200, and fetchAll stops after that one page.
            return records to root.optInt("count", records.size)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Text fields default to an empty string. A null DurationSeconds becomes 0, and a null
     * IntentionScore stays null instead of becoming 0.
     */
    private fun parse(o: JSONObject) = CallRecord(
        id = str(o, "Id"),
        clueId = str(o, "ClueId"),
        clueName = str(o, "ClueName"),
        mobile = str(o, "Mobile"),
        callTime = str(o, "CallStartTime"),
        direction = str(o, "Direction"),
        durationSeconds = if (o.isNull("DurationSeconds")) 0 else o.optInt("DurationSeconds", 0),
        callResult = str(o, "CallResult"),
        remark = str(o, "Remark"),
        intentionScore = if (o.isNull("IntentionScore")) null else o.optInt("IntentionScore"),
        aiSummary = str(o, "AiSummary"),
        analysisStatus = str(o, "AnalysisStatus"),
        userName = str(o, "UserName"),
        recordingUrl = str(o, "RecordingUrl"),
        recordingFileName = str(o, "RecordingFileName"),
        transcript = str(o, "Transcript"),
        intentionId = str(o, "IntentionId"),
        intentionName = str(o, "IntentionName"),
        intentionColor = str(o, "IntentionColor"),
        statusId = str(o, "StatusId"),
        statusName = str(o, "StatusName"),
        followDate = str(o, "FollowDate"),
        txtContent = str(o, "TxtContent"),
        successProject = str(o, "SuccessProject"),
    )

    /** 取字符串字段，缺失或 null 返回空串 */
    private fun str(o: JSONObject, key: String): String {
        val v = o.opt(key)
        // Comparing with JSONObject.NULL keeps a JSON null from being turned into the text "null".
        // Numbers and booleans come back as their string form.
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }
}
