/*
 * Holds the clue list for the screen as Compose state and fetches it through ClueApi with the
 * stored session. load() wraps one coroutine call in loading and error updates; on success it
 * replaces the list and total, and on failure it keeps the previous list. filtered is recomputed
 * on each read from the current query and list.
 */
package com.brimenix.crm.ui.clues

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.data.remote.ClueListResult
import kotlinx.coroutines.launch

class CluesViewModel(app: Application) : AndroidViewModel(app) {
    var clues by mutableStateOf<List<Clue>>(emptyList())
        private set
    /**
     * Taken from the server result, so it can differ from clues.size and from the filtered count.
     */
    var total by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var query by mutableStateOf("")

    val filtered: List<Clue>
        get() {
            // A blank or all-space query returns the full list; " 138 " becomes "138" and matches
            // any mobile containing it, while names match ignoring case.
            val q = query.trim()
            if (q.isEmpty()) return clues
            return clues.filter {
                it.displayName.contains(q, ignoreCase = true) ||
                    it.studentName.contains(q, ignoreCase = true) ||
                    it.mobile.contains(q)
            }
        }

    fun load() {
        val s = Prefs.getSession(getApplication())
        if (s == null) {
            // With no stored session, no request is made and loading and clues stay as they were.
            error = "登录已过期，请退出后重新登录"
            return
        }
        viewModelScope.launch {
            loading = true
            // Clears any earlier message so it does not stay on screen during the reload.
            error = null
            when (val r = ClueApi.loadAll(s, getApplication())) {
                is ClueListResult.Success -> {
                    clues = r.items
                    total = r.total
                }
                is ClueListResult.Failure -> error = r.message
            }
            // Runs after either branch, so the spinner stops on failure as well as success.
            loading = false
        }
    }
}
