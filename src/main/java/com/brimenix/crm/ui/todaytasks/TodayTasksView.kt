/*
 * Builds the today-tasks screen as one column whose content comes entirely from state on
 * TodayTasksViewModel: a header with a computed subtitle, an optional permission card, three
 * filter chips, an error card with retry, a search field, and a body. The "messages" filter
 * switches the header, body and empty texts from task data to message data. User actions go back
 * through view-model calls (selectFilter, markAllRead, markRead, reload, query assignment) or the
 * caller's onOpen, onCall and onRequestPermissions callbacks. The body takes weight 1f, so it
 * fills the space left under the fixed rows.
 */
package com.brimenix.crm.ui.todaytasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.TodayTask
import com.brimenix.crm.ui.clues.EmptyClueList
import com.brimenix.crm.ui.clues.ErrorCard
import com.brimenix.crm.ui.clues.SearchField
import com.brimenix.crm.ui.components.PermissionCard
import com.brimenix.crm.ui.components.ScreenHeader

/** 今日任务页：未完成 / 已完成 / 消息切换、搜索与列表。 */
@Composable
fun TodayTasksView(
    vm: TodayTasksViewModel,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onOpen: (TodayTask) -> Unit,
    onCall: (TodayTask) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = "今日任务",
            subtitle = if (vm.isMessages) {
                // The unread suffix is concatenated inside the first branch, so total 5 with
                // unread 2 gives "消息 · 5 条（未读 2）", while total 0 gives plain "消息" even if unread
                // is non-zero.
                if (vm.total > 0) "消息 · ${vm.total} 条" + if (vm.unread > 0) "（未读 ${vm.unread}）" else "" else "消息"
            } else {
                // Any filter other than "pending" is labelled 已完成. With total 50 and 20 tasks
                // loaded, the loaded count is appended. A total of 0 falls back to the system
                // name.
                if (vm.total > 0) {
                    "${if (vm.filter == "pending") "未完成" else "已完成"} · ${vm.total} 条" +
                        if (vm.tasks.size < vm.total) "（已加载 ${vm.tasks.size} 条）" else ""
                } else {
                    "C端客户管理系统"
                }
            },
        )

        // The dial-and-record permission prompt is shown only on the task views, not on messages.
        if (!permissionsGranted && !vm.isMessages) {
            PermissionCard(
                title = "需要通话与录音权限",
                desc = "授权后才能一键拨号并在通话时自动录音。",
                buttonText = "授予必要权限",
                onClick = onRequestPermissions,
            )
        }

        // 视图切换：未完成 / 已完成 / 消息中心
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is decided by comparing vm.filter with the same literal strings passed to
            // selectFilter.
            FilterChip(
                selected = vm.filter == "pending",
                onClick = { vm.selectFilter("pending") },
                label = { Text("未完成") },
            )
            FilterChip(
                selected = vm.filter == "done",
                onClick = { vm.selectFilter("done") },
                label = { Text("已完成") },
            )
            FilterChip(
                selected = vm.isMessages,
                onClick = { vm.selectFilter("messages") },
                label = { Text(if (vm.unread > 0) "消息 ${vm.unread}" else "消息") },
            )
            // The weighted Spacer pushes the mark-all button to the right end of the row. The
            // button appears only when there are unread messages.
            if (vm.isMessages && vm.unread > 0) {
                Spacer(Modifier.weight(1f))
                TextButton(onClick = vm::markAllRead) { Text("全部已读") }
            }
        }

        // 错误提示 + 重试
        vm.error?.let { msg ->
            ErrorCard(msg)
            // The retry button is placed after the error card while vm.error is non-null.
            TextButton(onClick = vm::reload, modifier = Modifier.padding(start = 16.dp)) { Text("重试") }
        }

        // The query is written straight into the view model, and the filtered lists read from it.
        SearchField(query = vm.query, onQueryChange = { vm.query = it })

        when {
            // The loading check comes first, so the spinner replaces the list only when the active
            // list is still empty. A reload over existing items keeps them visible.
            vm.loading && (if (vm.isMessages) vm.messages else vm.tasks).isEmpty() ->
                Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
            // The first argument tells EmptyClueList whether a non-blank search query is active.
            vm.isMessages && vm.filteredMessages.isEmpty() ->
                EmptyClueList(!vm.query.isBlank(), Modifier.weight(1f), emptyTitle = "暂无消息", emptyHint = "有重复线索时会在这里提醒")
            !vm.isMessages && vm.filtered.isEmpty() ->
                EmptyClueList(!vm.query.isBlank(), Modifier.weight(1f), emptyTitle = "今日暂无任务", emptyHint = "有回访计划或新分配线索时会显示在这里")
            vm.isMessages -> {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(vm.filteredMessages) { msg ->
                        ClueMessageRow(msg, onMarkRead = { vm.markRead(it) })
                    }
                }
            }
            else -> {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row gets the caller's onOpen and onCall unchanged.
                    items(vm.filtered) { t ->
                        TodayTaskRow(t, onOpen, onCall)
                    }
                }
            }
        }
    }
}
