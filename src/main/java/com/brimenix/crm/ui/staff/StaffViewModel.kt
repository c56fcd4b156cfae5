/*
 * Holds the staff screen's state as Compose state and fills it through ChannelStaffApi. load
 * fetches the on-leave or active list according to showLeave, and sets loading and error around
 * the call. setTab switches the list and reloads it. filtered narrows the fetched list locally,
 * with no request. setLeave marks one employee busy, sends the change, reports the result through
 * its callback, and reloads on success.
 */
package com.brimenix.crm.ui.staff

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.data.ChannelStaff
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.ChannelStaffApi
import com.brimenix.crm.data.remote.StaffActionResult
import com.brimenix.crm.data.remote.StaffListResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 员工列表：在职/离职名单、搜索，以及离职/恢复操作。 */
class StaffViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Private mutable state behind read-only getters lets Compose recompose on each change, while
     * only this class writes the value.
     */
    private val _staff = mutableStateOf<List<ChannelStaff>>(emptyList())
    val staff: List<ChannelStaff> get() = _staff.value

    private val _loading = mutableStateOf(false)
    val loading: Boolean get() = _loading.value

    private val _error = mutableStateOf<String?>(null)
    val error: String? get() = _error.value

    /** 搜索关键词。 */
    var query by mutableStateOf("")

    /** 当前看的是离职名单（false = 当前在职列表）。 */
    private val _showLeave = mutableStateOf(false)
    val showLeave: Boolean get() = _showLeave.value

    /** 正在执行离职/恢复的员工 id。 */
    private val _busyId = mutableStateOf<String?>(null)
    val busyId: String? get() = _busyId.value

    /** 按搜索词过滤后的列表，匹配姓名 / 用户名 / 手机号。 */
    val filtered: List<ChannelStaff>
        get() {
            // A blank or whitespace-only query shows the whole list, and "  li " is matched as
            // "li".
            val q = query.trim()
            if (q.isEmpty()) return staff
            return staff.filter {
                // Names are matched ignoring case, while mobile is a plain substring match, so
                // "138" finds "13800001111".
                it.realName.contains(q, ignoreCase = true) ||
                    it.userName.contains(q, ignoreCase = true) ||
                    it.mobile.contains(q)
            }
        }

    fun setTab(leave: Boolean) {
        // Choosing the tab that is already shown does nothing and sends no request.
        if (_showLeave.value == leave) return
        _showLeave.value = leave
        load()
    }

    private var loadJob: Job? = null

    fun load() {
        // Without a session no request is made, and the message is shown through error instead.
        val session = Prefs.getSession(getApplication()) ?: run {
            _error.value = "登录已过期，请退出后重新登录"
            return
        }
        // A newer load replaces a pending one, so a late reply cannot show the other tab's list.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            when (val r = ChannelStaffApi.load(session, getApplication(), _showLeave.value)) {
                is StaffListResult.Success -> _staff.value = r.items
                is StaffListResult.Failure -> _error.value = r.message
            }
            _loading.value = false
        }
    }

    /** 调用 SetLeave：离职 / 恢复在职，成功后重新加载。 */
    fun setLeave(item: ChannelStaff, leave: Boolean, onResult: (Boolean, String) -> Unit) {
        val session = Prefs.getSession(getApplication()) ?: run {
            onResult(false, "登录已过期，请退出后重新登录")
            return
        }
        viewModelScope.launch {
            // busyId names the employee whose change is in flight, so the UI can mark that row.
            _busyId.value = item.id
            when (val r = ChannelStaffApi.setLeave(session, getApplication(), item.id, leave)) {
                is StaffActionResult.Success -> {
                    onResult(true, if (leave) "已办理离职" else "已恢复在职")
                    // load only launches a new job, so busyId below is cleared before the
                    // refreshed list arrives.
                    load()
                }
                is StaffActionResult.Failure -> onResult(false, r.message)
            }
            _busyId.value = null
        }
    }
}
