package com.brimenix.crm.ui.todaytasks

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.brimenix.crm.data.ClueMessage
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.TodayTask
import com.brimenix.crm.data.remote.ClueMessageApi
import com.brimenix.crm.data.remote.ClueMessageListResult
import com.brimenix.crm.data.remote.TodayTaskApi
import com.brimenix.crm.data.remote.TodayTaskListResult
import com.brimenix.crm.notify.NewClueNotifier

import kotlinx.coroutines.launch

class TodayTasksViewModel(app: Application) : AndroidViewModel(app) {

    var filter by mutableStateOf("pending")
        private set
    /** 待办事项列表 */
    var tasks by mutableStateOf<List<TodayTask>>(emptyList())
        private set
    /** 消息通知列表 */
    var messages by mutableStateOf<List<ClueMessage>>(emptyList())
        private set
    var unread by mutableIntStateOf(0)
        private set
    var total by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var query by mutableStateOf("")

    private fun session() = Prefs.getSession(getApplication())

    /** 待办数据（前端搜索过滤）。 */
    val filtered: List<TodayTask>
        get() {
            // A blank or whitespace-only query returns the full list; mobile matching is
            // case-sensitive.
            val q = query.trim()
            if (q.isEmpty()) return tasks
            return tasks.filter {
                it.displayName.contains(q, true) || it.mobile.contains(q) || it.custorName.contains(q, true)
            }
        }

    /** 消息列表（前端搜索过滤）。 */
    val filteredMessages: List<ClueMessage>
        get() {
            val q = query.trim()
            if (q.isEmpty()) return messages
            return messages.filter {
                it.displayName.contains(q, true) || it.mobile.contains(q)
                    || it.projectName.contains(q, true) || it.content.contains(q, true)
            }
        }

    /** 当前是否处于消息通知模式。 */
    val isMessages: Boolean get() = filter == "messages"

    fun selectFilter(value: String) {
        // Re-selecting the current filter does not reload.
        if (filter == value) return
        filter = value
        // "messages" switches to the message list; any other value is passed to TodayTaskApi as
        // the task filter.
        if (value == "messages") loadMessages() else load()
    }

    /** 重新加载当前显示的列表：消息或待办。 */
    fun reload() = if (isMessages) loadMessages() else load()

    /** 加载待办数据。 */
    fun load() {
        val s = session() ?: run { error = "登录已过期，请退出后重新登录"; return }
        viewModelScope.launch {
            loading = true; error = null
            when (val r = TodayTaskApi.loadAll(s, filter, getApplication())) {
                is TodayTaskListResult.Success -> { tasks = r.items; total = r.total }
                is TodayTaskListResult.Failure -> error = r.message
            }
            loading = false
        }
    }

    /** 加载消息通知。 */
    fun loadMessages() {
        val s = session() ?: run { error = "登录已过期，请退出后重新登录"; return }
        viewModelScope.launch {
            loading = true; error = null
            when (val r = ClueMessageApi.loadAll(s, getApplication())) {
                is ClueMessageListResult.Success -> {
                    // total is shared by both modes and reflects whichever list loaded last.
                    messages = r.items; total = r.total
                    // The unread count comes from the loaded items, not a separate server call,
                    // and is persisted to Prefs for use outside this screen.
                    val unreadCount = r.items.count { !it.isRead }
                    unread = unreadCount
                    Prefs.saveMessageUnread(getApplication(), unreadCount)
                }
                is ClueMessageListResult.Failure -> error = r.message
            }
            loading = false
        }
    }

    /** 拉取消息通知未读数。 */
    fun loadUnread() {
        // With no session this returns silently and sets no error.
        val s = session() ?: return
        viewModelScope.launch {
            unread = ClueMessageApi.unreadCount(s, getApplication())
        }
    }

    /** 标记单条消息已读。 */
    fun markRead(message: ClueMessage) {
        // Already-read messages return early so the unread count is never decremented twice for
        // the same message.
        if (message.isRead) return
        val s = session() ?: return
        viewModelScope.launch {
            val ok = ClueMessageApi.markRead(s, getApplication(), message.id)
            if (ok) {
                // A new list is assigned rather than mutated so the state change is observed.
                messages = messages.map { if (it.id == message.id) it.copy(isRead = true) else it }
                // Clamped so a stale count, e.g. unread already 0 after loadUnread, stays at 0
                // instead of going to -1.
                unread = (unread - 1).coerceAtLeast(0)
                Prefs.saveMessageUnread(getApplication(), unread)
                // Notifications are cleared only once the count reaches zero.
                if (unread == 0) NewClueNotifier.clearMessages(getApplication())
            }
        }
    }

    /** 全部已读。 */
    fun markAllRead() {
        val s = session() ?: return
        viewModelScope.launch {
            val ok = ClueMessageApi.markAllRead(s, getApplication())
            if (ok) {
                messages = messages.map { it.copy(isRead = true) }
                unread = 0
                Prefs.saveMessageUnread(getApplication(), 0)
                NewClueNotifier.clearMessages(getApplication())
            }
        }
    }
}
