/*
 * Holds the groups screen's state in Compose state, so the view redraws on each change. load
 * checks the saved session, calls WeComGroupApi in viewModelScope, then stores either the items
 * and notice or the failure message. filtered is recomputed from groups and query on each read.
 */
package com.brimenix.crm.ui.wecom

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.WeComGroup
import com.brimenix.crm.data.remote.WeComGroupApi
import com.brimenix.crm.data.remote.WeComGroupResult
import kotlinx.coroutines.launch

class WeComGroupsViewModel(app: Application) : AndroidViewModel(app) {
    var groups by mutableStateOf<List<WeComGroup>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var query by mutableStateOf("")
    /**
     * Chat ids of opened groups; toggle assigns a new set so the change is observed.
     */
    var expanded by mutableStateOf<Set<String>>(emptySet())
        private set

    val filtered: List<WeComGroup>
        get() {
            // Trimmed, so a blank query shows every group; otherwise a case-insensitive substring
            // on four fields, e.g. "ab" matches "LAB".
            val q = query.trim()
            return if (q.isEmpty()) groups
            else groups.filter {
                it.groupName.contains(q, true) || it.ownerName.contains(q, true) ||
                    it.projectNames.contains(q, true) || it.custorName.contains(q, true)
            }
        }

    fun toggle(chatId: String) {
        expanded = if (chatId in expanded) expanded - chatId else expanded + chatId
    }

    fun load() {
        // With no session nothing is sent and loading stays false.
        val s = Prefs.getSession(getApplication()) ?: run { error = "登录已过期，请退出后重新登录"; return }
        viewModelScope.launch {
            // Clears old messages so they don't sit beside new results.
            loading = true; error = null; notice = null
            when (val result = WeComGroupApi.load(s, getApplication())) {
                is WeComGroupResult.Success -> {
                    groups = result.items
                    notice = result.notice
                }
                is WeComGroupResult.Failure -> error = result.message
            }
            // Reset after either outcome; on Failure groups keeps its earlier items.
            loading = false
        }
    }
}
