/*
 * Renders a call record two ways: as a tappable list row and as the header card of its detail
 * page. Both fall back from displayName when it is blank, and both show scoreText only when
 * non-blank, tinted by intentionColor. intentionColor runs parseColor inside runCatching, so any
 * exception from the record's string yields the theme primary. The row hands the whole record to
 * onOpen on tap and to onCall from its button.
 */
package com.brimenix.crm.ui.followup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.ui.components.InitialAvatar

/** 回访列表行：姓名、时间、时长、意向（按意向颜色）与摘要；点行进详情，右侧回拨。 */
@Composable
fun FollowUpRow(record: CallRecord, onCall: (CallRecord) -> Unit, onOpen: (CallRecord) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onOpen(record) },
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(start = 14.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name falls back to mobile, then to "未知客户"; it takes the width left
                    // beside the score and is cut to one line.
                    Text(record.displayName.ifBlank { record.mobile.ifBlank { "未知客户" } }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    if (record.scoreText.isNotBlank()) {
                        Text(record.scoreText, color = intentionColor(record), style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Blank parts are dropped, and a line with nothing left shows "-": time "T" with
                // no duration gives "T".
                Text(
                    listOf(record.displayTime, record.durationText).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "-" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The summary line appears only when non-blank, at most two lines.
                if (record.summary.isNotBlank()) {
                    Text(record.summary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Disabled while mobile is blank, so this button never hands onCall a record without a
            // number.
            IconButton(onClick = { onCall(record) }, enabled = record.mobile.isNotBlank()) {
                Icon(Icons.Rounded.Call, contentDescription = "回拨", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** 详情页头部：客户名、手机号与意向。 */
@Composable
fun FollowUpHeaderCard(record: CallRecord) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no displayName the avatar uses the mobile's first character; with both blank it
            // shows "?".
            InitialAvatar(record.displayName.ifBlank { record.mobile })
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title goes straight to "未知客户" without trying mobile; mobile has its own line
                // below, showing "无手机号" when blank.
                Text(record.displayName.ifBlank { "未知客户" }, style = MaterialTheme.typography.titleLarge)
                Text(record.mobile.ifBlank { "无手机号" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The score uses titleSmall here, larger than labelMedium in the row.
            if (record.scoreText.isNotBlank()) {
                Text(record.scoreText, color = intentionColor(record), style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}

// 服务端颜色如 "#F56C6C"；为空或无法解析时用主题色
@Composable
private fun intentionColor(record: CallRecord): Color =
    runCatching { Color(android.graphics.Color.parseColor(record.intentionColor.trim())) }
        .getOrNull() ?: MaterialTheme.colorScheme.primary
