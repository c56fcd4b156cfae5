/*
 * Renders the group screen entirely from WeComGroupsViewModel state. The header, error card,
 * notice and search field always lead, then one body branch fills the remaining height. The
 * composable only reads the view model's lists and flags; its sole write is vm.query, and refresh,
 * retry and row toggles call back into vm.load or vm.toggle.
 */
package com.brimenix.crm.ui.wecom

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brimenix.crm.ui.clues.ErrorCard
import com.brimenix.crm.ui.clues.EmptyClueList
import com.brimenix.crm.ui.clues.SearchField
import com.brimenix.crm.ui.components.ScreenHeader

@Composable
fun WeComGroupsView(vm: WeComGroupsViewModel) {
    Column(Modifier.fillMaxSize()) {
        // The subtitle counts all groups, not filtered ones; with 3 groups it reads "共 3 个群", with
        // none it falls back to fixed text.
        ScreenHeader("企微群", if (vm.groups.isNotEmpty()) "共 ${vm.groups.size} 个群" else "C端客户管理系统") {
            // Disabled while vm.loading so a second load cannot start from here mid-request.
            TextButton(onClick = { vm.load() }, enabled = !vm.loading) { Text("刷新") }
        }
        vm.error?.let { ErrorCard(it) }
        vm.error?.let { TextButton(onClick = { vm.load() }, modifier = Modifier.padding(start = 16.dp)) { Text("重试") } }
        vm.notice?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        SearchField(vm.query, { vm.query = it })

        // The spinner shows only on a first load; a reload with groups already present keeps the
        // list visible.
        if (vm.loading && vm.groups.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (vm.filtered.isEmpty()) {
            // isFiltered uses isNotBlank, so a query of only spaces shows the unfiltered empty
            // state.
            EmptyClueList(
                isFiltered = vm.query.isNotBlank(),
                modifier = Modifier.weight(1f),
                emptyTitle = "暂无企微群",
                emptyHint = "同步企微群后会显示在这里；如未绑定企微账号请联系管理员"
            )
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Expansion is keyed by chatId membership in vm.expanded.
                items(vm.filtered) { group ->
                    WeComGroupRow(
                        group = group,
                        expanded = group.chatId in vm.expanded,
                        onToggle = vm::toggle
                    )
                }
            }
        }
    }
}
