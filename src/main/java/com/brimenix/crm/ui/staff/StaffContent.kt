/*
 * Renders a channel's staff screen from the state of a StaffViewModel: a header with a refresh
 * button, tabs for current and departed staff, an optional error card, a search field, and a body
 * that shows a spinner, an empty state or a list. The screen writes back to the view model only
 * the query, the tab choice and reload requests. Per-row actions go to the caller through
 * onAction.
 */
package com.brimenix.crm.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.ChannelStaff
import com.brimenix.crm.ui.clues.EmptyClueList
import com.brimenix.crm.ui.clues.ErrorCard
import com.brimenix.crm.ui.components.ScreenHeader

@Composable
fun StaffContent(
    vm: StaffViewModel,
    onAction: (ChannelStaff, Boolean) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = "公司员工",
            subtitle = when {
                // The count takes precedence over the tab label, so 12 loaded staff show "共 12 人"
                // on either tab.
                vm.staff.isNotEmpty() -> "共 ${vm.staff.size} 人"
                vm.showLeave -> "已离职员工"
                else -> "本渠道员工"
            },
        ) {
            // Disabled while loading, so a second load cannot start while one is still running.
            TextButton(
                onClick = { vm.load() },
                enabled = !vm.loading,
                content = { Text("刷新") },
            )
        }

        // The tab index comes from showLeave (false gives 0, true gives 1), and each Tab's
        // selected flag reads the same boolean, so the two always agree.
        TabRow(selectedTabIndex = if (vm.showLeave) 1 else 0) {
            Tab(
                selected = !vm.showLeave,
                onClick = { vm.setTab(false) },
                text = { Text("员工列表") },
            )
            Tab(
                selected = vm.showLeave,
                onClick = { vm.setTab(true) },
                text = { Text("已离职员工") },
            )
        }

        val err = vm.error
        // The error card sits above the search field and does not replace the body, so any loaded
        // rows still render below it.
        if (err != null) ErrorCard(err)

        OutlinedTextField(
            value = vm.query,
            onValueChange = { vm.query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { Text("搜索员工姓名 / 电话") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )

        when {
            // The spinner shows only while nothing is loaded yet. A refresh with existing rows
            // keeps the list visible. This branch must come before the filtered check, or a first
            // load would show the empty state.
            vm.loading && vm.staff.isEmpty() -> Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // isFiltered lets the empty state tell "no matches" from "no staff". A query of only
            // spaces counts as unfiltered.
            vm.filtered.isEmpty() -> EmptyClueList(
                isFiltered = vm.query.isNotBlank(),
                modifier = Modifier.weight(1f),
                emptyTitle = if (vm.showLeave) "暂无已离职员工" else "暂无在职员工",
                emptyHint = "本渠道的「渠道业务」员工会显示在这里",
            )

            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by id, so ids must be unique for the LazyColumn. busy is true
                // only for the row whose id equals busyId, and the row's Boolean is forwarded
                // together with its item.
                items(vm.filtered, key = { it.id }) { staffMember ->
                    StaffRow(
                        item = staffMember,
                        busy = vm.busyId == staffMember.id,
                        onAction = { on -> onAction(staffMember, on) },
                    )
                }
            }
        }
    }
}
