/*
 * Renders the clue detail screen from parameters alone: a top bar row and a body of sections, with
 * every click passed up through callbacks. The body emits its pieces with no container of its own,
 * so the caller's layout stacks them. Each list section shows a spinner, an empty message or its
 * rows, chosen from the loading flag and whether the list is empty.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.ClueLog
import com.brimenix.crm.ui.components.DetailCard

/** 线索详情顶栏：返回 + 姓名 + 编辑（有权限时）+ 拨打 */
@Composable
fun ClueDetailTopBar(detail: Clue, onBack: () -> Unit, onDial: () -> Unit, canEdit: Boolean, onEdit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        // Weight 1f gives the title the width left after the icon buttons, so a long name is cut
        // to one line with an ellipsis instead of pushing the buttons off screen.
        Text(
            detail.displayName.ifBlank { "线索详情" },
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Without permission the edit button is left out, not shown disabled.
        if (canEdit) TextButton(onClick = onEdit) { Text("编辑") }
        // Disabled while mobile is blank; onDial takes no arguments, so the caller chooses what to
        // dial.
        IconButton(onClick = onDial, enabled = detail.mobile.isNotBlank()) {
            Icon(Icons.Rounded.Call, contentDescription = "拨打")
        }
    }
}

/** 详情内容：头部、基础/跟进信息、回访（通话）记录、沟通记录。 */
@Composable
fun ClueDetailBody(
    detail: Clue,
    records: List<CallRecord>,
    logs: List<ClueLog>,
    loading: Boolean,
    error: String?,
    onOpenRecord: (CallRecord) -> Unit,
    onDial: (number: String, clueId: String) -> Unit,
    onAddLog: () -> Unit,
) {
    // The error banner sits above the cards, which still render beside it.
    error?.let { ErrorCard(it) }
    ClueHeaderCard(detail)
    Button(onClick = onAddLog, modifier = Modifier.fillMaxWidth()) { Text("新增回访记录") }
    ClueBaseInfoCard(detail)
    ClueFollowInfoCard(detail)
    DetailCard("回访记录") {
        // The spinner shows only while loading with no records; during a reload with rows present,
        // the old rows stay. A divider goes before every row but the first, so three records get
        // two dividers.
        when {
            loading && records.isEmpty() -> CircularProgressIndicator(Modifier.padding(8.dp))
            records.isEmpty() -> Text("暂无回访记录", color = MaterialTheme.colorScheme.outline)
            else -> records.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider()
                // A blank clueId falls back to detail.id: clueId "" on a detail with id "42" dials
                // with "42".
                CallRecordLine(r, onOpen = { onOpenRecord(r) }, onDial = { onDial(r.mobile, r.clueId.ifBlank { detail.id }) })
            }
        }
    }
    // Same loading rule as the records section; logs are spaced 8dp apart instead of divided.
    DetailCard("沟通记录") {
        when {
            loading && logs.isEmpty() -> CircularProgressIndicator(Modifier.padding(8.dp))
            logs.isEmpty() -> Text("暂无沟通记录", color = MaterialTheme.colorScheme.outline)
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { logs.forEach { ClueLogRow(it) } }
        }
    }
}

@Composable
private fun CallRecordLine(record: CallRecord, onOpen: () -> Unit, onDial: () -> Unit) {
    // clickable comes before padding, so the 4dp vertical padding is part of the tap area that
    // opens the record.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Blank parts are dropped before joining: time "10:02", an empty duration and score
            // "A" give "10:02 · A". With all three blank this line still renders, empty.
            Text(
                listOf(record.displayTime, record.durationText, record.scoreText).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
            )
            val sub = listOf(record.callResult, record.summary).filter { it.isNotBlank() }.joinToString(" · ")
            // The second line is left out when both result and summary are blank.
            if (sub.isNotBlank()) {
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        IconButton(onClick = onDial, enabled = record.mobile.isNotBlank()) { Icon(Icons.Rounded.Call, contentDescription = "回拨") }
    }
}
