/*
 * Keeps follow-up call records in Compose state. load reads the saved session and fetches all
 * records through CallRecordApi in viewModelScope, then stores the items and total or an error
 * message. filtered is recomputed from items and query on each read, so changing query narrows the
 * list without another request.
 */
package com.brimenix.crm.ui.followup

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.CallRecordApi
import com.brimenix.crm.data.remote.CallRecordResult
import kotlinx.coroutines.launch

/** 回访列表数据层：全量拉取通话记录，筛选在前端做。 */
class FollowUpViewModel(app: Application) : AndroidViewModel(app) {

    var items by mutableStateOf<List<CallRecord>>(emptyList())
        private set
    var total by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var query by mutableStateOf("")

    /** 按关键字即时筛选（姓名/手机号/摘要）。 */
    val filtered: List<CallRecord>
        get() {
            // A blank or whitespace-only query, such as "  ", returns every item unfiltered.
            val q = query.trim()
            if (q.isEmpty()) return items
            return items.filter {
                // Name and summary ignore case; mobile is matched as typed.
                it.displayName.contains(q, ignoreCase = true) ||
                    it.mobile.contains(q) ||
                    it.summary.contains(q, ignoreCase = true)
            }
        }

    fun load() {
        val session = Prefs.getSession(getApplication())
        // Without a session no request is made, and earlier items stay shown.
        if (session == null) {
            error = "登录已过期，请退出后重新登录"
            return
        }
        viewModelScope.launch {
            // The old error is cleared first, so a retry does not keep showing a stale message.
            loading = true
            error = null
            when (val res = CallRecordApi.loadAll(session, getApplication())) {
                is CallRecordResult.Success -> { items = res.items; total = res.total }
                is CallRecordResult.Failure -> error = res.message
            }
            loading = false
        }
    }
}
