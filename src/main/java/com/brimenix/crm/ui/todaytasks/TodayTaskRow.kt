/*
 * Provides two stateless list rows. TodayTaskRow shows a task's name, an overdue badge, the mobile
 * number, a joined status line and a note. A tap on the row goes to onOpen, and the call button
 * goes to onCall. ClueMessageRow shows a message's name, its read state, a joined metadata line,
 * the content and the creation time, and passes every tap to onMarkRead. Both rows only render
 * their input and forward events to callbacks.
 */
package com.brimenix.crm.ui.todaytasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.ClueMessage
import com.brimenix.crm.data.TodayTask

/** 今日任务行：点行打开线索详情，右侧按钮拨号。 */
@Composable
fun TodayTaskRow(task: TodayTask, onOpen: (TodayTask) -> Unit, onCall: (TodayTask) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onOpen(task) },
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(start = 14.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the remaining width, so the overdue badge stays visible and a
                    // long name is ellipsized instead.
                    Text(task.displayName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    if (task.isOverdue) {
                        // A positive day count shows the number of days overdue; an overdue task
                        // with zero days shows the plain overdue label.
                        Text(
                            if (task.overdueDays > 0) "逾期 ${task.overdueDays} 天" else "已逾期",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Text(task.mobile.ifBlank { "无手机号" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // 状态 · 意向 · 下次回访，空项不显示
                val meta = listOf(task.statusName, task.intentionName, task.followDate.take(10).let { if (it.isBlank()) it else "回访 $it" })
                    .filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                if (task.txtContent.isNotBlank()) {
                    Text(task.txtContent, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Disabled when the mobile is blank, so this button never passes onCall a task without
            // a number.
            IconButton(onClick = { onCall(task) }, enabled = task.mobile.isNotBlank()) {
                Icon(Icons.Rounded.Call, contentDescription = "拨打", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** 线索消息行：未读时点击标记已读。 */
@Composable
fun ClueMessageRow(message: ClueMessage, onMarkRead: (ClueMessage) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onMarkRead(message) },
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.displayName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (message.isRead) "已读" else "未读",
                    color = if (message.isRead) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Blank fields are dropped before joining, so a missing mobile does not leave " ·  · "
            // in the line.
            val meta = listOf(message.msgTypeName, message.mobile, message.projectName).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            if (message.content.isNotBlank()) Text(message.content, style = MaterialTheme.typography.bodyMedium)
            // Turns an ISO timestamp like yyyy-MM-ddTHH:mm:ss into "yyyy-MM-dd HH:mm" by replacing
            // T and keeping 16 characters. Shorter strings are shown whole.
            Text(message.createdTime.replace('T', ' ').take(16), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
}
