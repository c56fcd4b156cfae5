/*
 * Persists three things in one private SharedPreferences file: the single current call, a capped
 * set of uploaded recording file names for deduplication, and a JSON-array queue of recordings
 * awaiting upload. startCall opens a session with the connected flag false, markOffhook sets it,
 * pendingCall returns the session only once it is set, and clearCall removes it. Writes use apply,
 * so they reach memory at once and disk asynchronously.
 */
package com.brimenix.crm.call

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 通话待会话 + 已上传录音去重。 */
object CallSessionStore {
    private const val FILE = "call_session"
    private const val KEY_NUMBER = "call_number"
    private const val KEY_CLUE = "call_clue"
    private const val KEY_START = "call_start"
    private const val KEY_OFFHOOK = "call_offhook"
    private const val KEY_UPLOADED = "uploaded_recordings"
    private const val KEY_PENDING = "pending_uploads"
    /**
     * Upper bound on remembered uploaded names; markUploaded drops the excess.
     */
    private const val MAX_UPLOADED = 300

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun startCall(context: Context, number: String, clueId: String) {
        // A new call overwrites any previous session and resets the connected flag, so an earlier
        // call's OFFHOOK is not carried over.
        prefs(context).edit()
            .putString(KEY_NUMBER, number)
            .putString(KEY_CLUE, clueId)
            .putLong(KEY_START, System.currentTimeMillis())
            .putBoolean(KEY_OFFHOOK, false)
            .apply()
    }

    fun markOffhook(context: Context) {
        prefs(context).edit().putBoolean(KEY_OFFHOOK, true).apply()
    }

    /** 返回本次通话（仅当曾 OFFHOOK 视为接通）。 */
    fun pendingCall(context: Context): PendingCall? {
        val p = prefs(context)
        val number = p.getString(KEY_NUMBER, null) ?: return null
        // A call that was dialled but never reached OFFHOOK yields null, so an unanswered call
        // produces no session to upload.
        if (!p.getBoolean(KEY_OFFHOOK, false)) return null
        return PendingCall(
            number,
            p.getString(KEY_CLUE, "").orEmpty(),
            p.getLong(KEY_START, 0L)
        )
    }

    fun clearCall(context: Context) {
        prefs(context).edit()
            .remove(KEY_NUMBER).remove(KEY_CLUE).remove(KEY_START).remove(KEY_OFFHOOK)
            .apply()
    }

    fun isUploaded(context: Context, fileName: String): Boolean {
        val set = prefs(context).getStringSet(KEY_UPLOADED, emptySet()).orEmpty()
        return fileName in set
    }

    fun markUploaded(context: Context, fileName: String) {
        val p = prefs(context)
        // Copied into a new list rather than editing the set that getStringSet returned.
        val set = p.getStringSet(KEY_UPLOADED, emptySet()).orEmpty().toMutableList()
        if (fileName !in set) set.add(fileName)
        // With 301 names, takeLast(300) keeps 300 and drops the first one in list order.
        val trimmed = if (set.size > MAX_UPLOADED) set.takeLast(MAX_UPLOADED) else set
        p.edit().putStringSet(KEY_UPLOADED, trimmed.toSet()).apply()
    }

    fun addPending(context: Context, item: PendingUpload) {
        val p = prefs(context)
        // An absent key parses as an empty array, so the first add creates a one-element queue.
        val arr = JSONArray(p.getString(KEY_PENDING, "[]"))
        arr.put(JSONObject().apply {
            put("path", item.filePath)
            put("name", item.fileName)
            put("number", item.number)
            put("clue", item.clueId)
            put("start", item.startMs)
            put("duration", item.durationMs)
        })
        p.edit().putString(KEY_PENDING, arr.toString()).apply()
    }

    fun pendingUploads(context: Context): List<PendingUpload> {
        val arr = JSONArray(prefs(context).getString(KEY_PENDING, "[]"))
        val out = mutableListOf<PendingUpload>()
        for (i in 0 until arr.length()) {
            // optString and optLong return "" or 0 for missing fields, so an incomplete entry
            // still yields a PendingUpload.
            val o = arr.getJSONObject(i)
            out.add(
                PendingUpload(
                    filePath = o.optString("path"),
                    fileName = o.optString("name"),
                    number = o.optString("number"),
                    clueId = o.optString("clue"),
                    startMs = o.optLong("start"),
                    durationMs = o.optLong("duration")
                )
            )
        }
        return out
    }

    fun removePending(context: Context, fileName: String) {
        val arr = JSONArray(prefs(context).getString(KEY_PENDING, "[]"))
        val next = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Drops every entry whose name matches, so duplicate queue entries for one file are
            // all removed.
            if (o.optString("name") != fileName) next.put(o)
        }
        prefs(context).edit().putString(KEY_PENDING, next.toString()).apply()
    }
}
