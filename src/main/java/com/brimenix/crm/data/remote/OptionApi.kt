/*
 * Fetches dropdown option lists for intentions, statuses, projects, provinces and cities from the
 * CRM server, using blocking HTTP on the IO dispatcher. Each public function picks an endpoint and
 * field keys, then goes through load for NamedOption or loadCodes for CodeOption. When the server
 * answers 401, those helpers get a token from TokenRefresher and retry once. Every failure ends in
 * an empty list instead of an exception, so an empty result can mean either no data or a failed
 * call.
 */
package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OptionApi {

    /** 意向选项。 */
    suspend fun intentions(session: Session, context: Context): List<NamedOption> =
        load(session, context, "/api/ClueIntention/List", "Name")

    /**
     * 状态选项：排除公海状态（IsPool）、无效状态（IsTrue=false），并去除"项目公海"这个状态。
     */
    suspend fun statuses(session: Session, context: Context): List<NamedOption> {
        val all = load(session, context, "/api/ClueStatus/List", "StatusName")
        // The flags come from request's parsing. A row without IsPool counts as not pool, and a
        // row without IsTrue counts as valid, so only rows that explicitly mark themselves as pool
        // or invalid are dropped, plus the one excluded by name.
        return all.filter { !it.isPool && it.isTrue && it.name != "项目公海" }
    }

    /** 项目选项。 */
    suspend fun projects(session: Session, context: Context): List<NamedOption> =
        load(session, context, "/api/ClueProject/List", "ProjectName")

    /** 省份选项。 */
    suspend fun provinces(session: Session, context: Context): List<CodeOption> =
        loadCodes(session, context, "/api/FixedProvince/List", "ProCode", "ProName", JSONObject())

    /** 城市选项，传入省份 Code 可收窄；省份为空时返回全部。 */
    suspend fun cities(session: Session, context: Context, proCode: String): List<CodeOption> {
        // A blank or whitespace-only proCode sends no ProCode key, so the server gets only IsSort
        // and returns every city.
        val extra = if (proCode.isBlank()) JSONObject() else JSONObject().put("ProCode", proCode)
        return loadCodes(session, context, "/api/FixedCity/List", "CityCode", "CityName", extra)
    }

    /** 加载 Code/Name 形式的选项，失败返回空列表；token 过期时换新后重试一次。 */
    private suspend fun loadCodes(
        session: Session, context: Context, path: String,
        codeKey: String, nameKey: String, extra: JSONObject
    ): List<CodeOption> = withContext(Dispatchers.IO) {
        // The retry happens only once. If the refreshed token is rejected too, the second
        // TokenExpiredException is caught by the inner handler and gives an empty list, as does a
        // null refresh result.
        try {
            requestCodes(session, path, codeKey, nameKey, extra)
        } catch (e: TokenExpiredException) {
            try {
                val fresh = TokenRefresher.refresh(context, session) ?: return@withContext emptyList()
                requestCodes(fresh, path, codeKey, nameKey, extra)
            } catch (e2: Exception) { emptyList() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun requestCodes(
        session: Session, path: String, codeKey: String, nameKey: String, extra: JSONObject
    ): List<CodeOption> {
        // Keys from extra are copied after IsSort, so an extra holding IsSort would override it.
        // For cities the body becomes
        // {"page":1,"limit":100000,"data":{"IsSort":true,"ProCode":"..."}}.
        val data = JSONObject().put("IsSort", true)
        extra.keys().forEach { k -> data.put(k, extra.get(k)) }
        val body = JSONObject()
            .put("page", 1).put("limit", 100000).put("data", data).toString()
        val url = URL("https://crm.example$path")
        // All headers, including anything ApiSign sets, must be added in this block, because
        // HttpURLConnection rejects request properties once the output stream below has opened the
        // connection.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer ${session.token}")
            ApiSign.apply(this)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            // responseCode is read only after the body is fully written. A 401 becomes
            // TokenExpiredException so the caller can refresh and retry, while other non-2xx
            // statuses and any nonzero body code become ordinary failures.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) != 0) throw IllegalStateException(json.optString("msg").ifBlank { "加载选项失败" })
            // A missing or non-array data field gives an empty list, not an error.
            val arr = json.optJSONArray("data") ?: return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    val r = arr.getJSONObject(i)
                    val code = str(r, codeKey)
                    // Rows with a blank or missing code are skipped, while a missing name is kept
                    // as an empty string.
                    if (code.isNotBlank()) add(CodeOption(code, str(r, nameKey)))
                }
            }
        } finally {
            // disconnect runs in finally, so the connection is released on success and on thrown
            // failures alike.
            conn.disconnect()
        }
    }

    /**
     * 加载一组选项，失败返回空列表；token 过期时换新并重试一次。
     */
    private suspend fun load(
        session: Session,
        context: Context,
        path: String,
        nameKey: String,
        extra: JSONObject = JSONObject()
    ): List<NamedOption> = withContext(Dispatchers.IO) {
        // Uses the same single-retry and empty-on-failure policy as loadCodes.
        try {
            request(session, path, nameKey, extra)
        } catch (e: TokenExpiredException) {
            try {
                val fresh = TokenRefresher.refresh(context, session)
                    ?: return@withContext emptyList()
                request(fresh, path, nameKey, extra)
            } catch (e2: Exception) {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun request(
        session: Session,
        path: String,
        nameKey: String,
        extra: JSONObject
    ): List<NamedOption> {
        val data = JSONObject().put("IsSort", true)
        extra.keys().forEach { k -> data.put(k, extra.get(k)) }
        // The limit here is 1000 rather than the 100000 used for code lists, so at most 1000 rows
        // come back in one page.
        val body = JSONObject()
            .put("page", 1).put("limit", 1000).put("data", data).toString()

        val url = URL("https://crm.example$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer ${session.token}")
            ApiSign.apply(this)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            if (json.optInt("code", -1) != 0) {
                throw IllegalStateException(json.optString("msg").ifBlank { "加载选项失败" })
            }
            val dataArr = json.optJSONArray("data") ?: return emptyList()
            val list = mutableListOf<NamedOption>()
            for (i in 0 until dataArr.length()) {
                val r = dataArr.getJSONObject(i)
                list.add(
                    NamedOption(
                        id = str(r, "Id"),
                        name = str(r, nameKey),
                        color = str(r, "Color"),
                        isSuccess = r.optBoolean("IsSuccess", false),
                        // 字段为 null 时视为非公海状态。
                        isPool = !(r.isNull("IsPool")) && r.optBoolean("IsPool", false),
                        // 字段为 null 时按有效状态处理。
                        isTrue = r.isNull("IsTrue") || r.optBoolean("IsTrue", true)
                    )
                )
            }
            return list
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns an empty string for a missing key or JSON null, otherwise the value's toString, so a
     * numeric Id of 12 becomes "12".
     */
    private fun str(o: JSONObject, k: String): String {
        val v = o.opt(k) ?: return ""
        if (v == JSONObject.NULL) return ""
        return v.toString()
    }
}
