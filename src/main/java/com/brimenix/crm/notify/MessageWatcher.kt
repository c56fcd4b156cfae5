package com.brimenix.crm.notify

import android.content.Context
import com.brimenix.crm.data.ClueMessage
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.ClueMessageApi
import com.brimenix.crm.data.remote.ClueMessageListResult
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 统计未读的重复线索消息并推送通知，口径同 [ClueWatcher]：
 * 新消息 = 本次拉取的 id − [Prefs.seenMessageIds]；首次检查回填基线，
 * 只把创建时间不早于基线时刻前 30 分钟的未读消息计为新消息。
 */
object MessageWatcher {
    private val mutex = Mutex()

    suspend fun check(context: Context, notify: Boolean = true) = mutex.withLock {
        val app = context.applicationContext
        val session = Prefs.getSession(app) ?: return@withLock
        Prefs.ensureMessageBaselineAt(app)
        val result = ClueMessageApi.loadRecent(session, app)
        // 失败时已见集合不变，下次成功再比较
        if (result !is ClueMessageListResult.Success) return@withLock
        val unread = result.items.filter { !it.isRead }
        Prefs.saveMessageUnread(app, unread.size)
        val ids = result.items.mapNotNull { it.id.takeIf { id -> id.isNotBlank() } }.toSet()
        val fresh = if (!Prefs.isMessageBaselineReady(app)) {
            Prefs.markMessageBaselineReady(app)
            val cutoff = Prefs.messageBaselineAt(app) - 1_800_000L
            if (cutoff > 0L) unread.filter { createdMillis(it.createdTime) >= cutoff } else emptyList()
        } else {
            // 先算差集再覆盖已见集合
            val newIds = ids - Prefs.seenMessageIds(app)
            unread.filter { it.id in newIds }
        }
        Prefs.saveSeenMessageIds(app, ids)
        if (fresh.isNotEmpty()) {
            val detail = describe(fresh)
            Prefs.saveNewMessageDetail(app, detail)
            if (notify) NewClueNotifier.showMessage(app, unread.size, detail)
        }
    }

    private fun createdMillis(raw: String): Long = runCatching {
        val norm = raw.substringBefore('.').replace('T', ' ')
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(norm)?.time
    }.getOrNull() ?: 0L

    /** 前 3 条消息的客户名（附消息类型），多于 3 条时附总数。 */
    private fun describe(items: List<ClueMessage>): String {
        val head = items.take(3).joinToString("；") { m ->
            val extra = m.msgTypeName.ifBlank { m.projectName }
            if (extra.isBlank()) m.displayName else "${m.displayName}（$extra）"
        }
        return if (items.size > 3) "$head 等 ${items.size} 条" else head
    }
}
