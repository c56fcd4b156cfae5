package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 录音上传：multipart POST CallRecord/Upload，服务端保存文件并生成通话记录。
 */
object RecordingUploadApi {
    private const val URL_UPLOAD = "https://api.example/api/CallRecord/Upload"

    /** 上传成功返回新通话记录 Id，失败返回 null。token 过期自动刷新重试一次。 */
    suspend fun upload(
        session: Session,
        context: Context,
        bytes: ByteArray,
        fileName: String,
        clueId: String,
        mobile: String,
        callStartTime: String,
        durationSeconds: Long,
    ): String? = withContext(Dispatchers.IO) {
        val fields = linkedMapOf(
            "ClueId" to clueId,
            "Mobile" to mobile,
            "CallStartTime" to callStartTime,
            "DurationSeconds" to durationSeconds.toString(),
            "Direction" to "呼出",
            "RecordingFileName" to fileName,
        )
        try {
            try {
                request(session, bytes, fileName, fields)
            } catch (e: TokenExpiredException) {
                val refreshed = TokenRefresher.refresh(context, session) ?: return@withContext null
                request(refreshed, bytes, fileName, fields)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun request(session: Session, bytes: ByteArray, fileName: String, fields: Map<String, String>): String {
        val boundary = "----crm" + System.currentTimeMillis()
        val conn = URL(URL_UPLOAD).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                ApiSign.apply(this)
            }
            conn.outputStream.buffered().use { out ->
                fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                fields.forEach { (name, value) ->
                    text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                text("--$boundary\r\nContent-Disposition: form-data; name=\"File\"; filename=\"$fileName\"\r\n")
                text("Content-Type: application/octet-stream\r\n\r\n")
                out.write(bytes)
                text("\r\n--$boundary--\r\n")
            }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw TokenExpiredException()
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("服务器响应异常（${conn.responseCode}）")
            }
            val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val code = root.optInt("code", -1)
            if (code != 0) throw IllegalStateException(root.optString("msg").ifBlank { "上传失败（$code）" })
            return root.opt("data")?.toString().orEmpty()
        } finally {
            conn.disconnect()
        }
    }
}
