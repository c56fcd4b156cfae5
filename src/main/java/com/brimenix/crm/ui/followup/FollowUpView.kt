/*
 * Shows follow-up records either as a searchable list or as the detail of one record picked from
 * it. The selected record lives in local remembered state, so tapping a row swaps the list for the
 * detail. Leaving the detail by system back, onBack or onSaved clears the selection and calls
 * vm.load() so the list is fetched again. The list reads total, items, filtered, loading, error
 * and query from the view model, and typing writes straight to vm.query.
 */
package com.brimenix.crm.ui.followup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.ui.clues.EmptyClueList
import com.brimenix.crm.ui.clues.ErrorCard
import com.brimenix.crm.ui.clues.SearchField
import com.brimenix.crm.ui.components.ScreenHeader

/** 回访管理。列表（搜索）+ 点卡片进详情（返回时刷新列表）。 */
@Composable
fun FollowUpView(vm: FollowUpViewModel, onCall: (CallRecord) -> Unit) {
    // 当前选中的回访记录，非空时显示详情。
    var selected by remember { mutableStateOf<CallRecord?>(null) }
    // Intercepting system back returns to the list instead of leaving the screen.
    selected?.let { rec ->
        BackHandler { selected = null; vm.load() }
        FollowUpDetail(
            record = rec, onBack = { selected = null; vm.load() },
            onCall = onCall, onSaved = { selected = null; vm.load() },
        )
        // Returning early keeps the list from being drawn underneath the detail.
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The loaded count is added only when fewer items than the total are loaded. With total
        // 120 and 50 items, the subtitle ends with "（已加载 50 条）". With total 0, only the system
        // name is shown.
        val sub = if (vm.total > 0)
            "C端客户管理系统 · 共 ${vm.total} 条回访记录" +
                (if (vm.items.size < vm.total) "（已加载 ${vm.items.size} 条）" else "")
        else "C端客户管理系统"
        ScreenHeader(title = "回访管理", subtitle = sub)
        vm.error?.let { ErrorCard(it); TextButton(onClick = { vm.load() }, Modifier.padding(start = 16.dp)) { Text("重试") } }
        SearchField(query = vm.query, onQueryChange = { vm.query = it })
        when {
            // The spinner appears only when nothing is loaded yet, so a reload keeps the current
            // list on screen.
            vm.loading && vm.items.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
            // The first argument tells the empty state whether a search is active.
            vm.filtered.isEmpty() -> EmptyClueList(vm.query.isNotBlank(), Modifier.weight(1f), "暂无回访记录", "通话结束并上传录音后会显示在这里")
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Row keys are ids, so ids must be unique within filtered.
                items(vm.filtered, key = { it.id }) { r -> FollowUpRow(r, onCall = onCall, onOpen = { selected = it }) }
            }
        }
    }
}
