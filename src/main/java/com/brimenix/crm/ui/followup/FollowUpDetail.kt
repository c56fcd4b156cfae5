/*
 * Shows the detail screen for one CallRecord: a fixed top bar with back and call actions above a
 * scrolling column of cards. The screen holds no state of its own apart from the scroll position.
 * Navigation, dialing and saving are passed back to the caller through the three callbacks. Blank
 * text fields appear as a dash or a placeholder instead of an empty row.
 */
package com.brimenix.crm.ui.followup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PhoneDisabled
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.ui.components.DetailCard
import com.brimenix.crm.ui.components.InfoLine

@Composable
fun FollowUpDetail(record: CallRecord, onBack: () -> Unit, onCall: (CallRecord) -> Unit, onSaved: () -> Unit = {}) {
    // The top bar sits outside the scrolling column, so it stays in place while the cards scroll
    // beneath it.
    Column(Modifier.fillMaxSize()) {
        // 顶部栏：返回 + 标题 + 拨打
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, contentDescription = "返回") }
            // weight(1f) lets the title take all leftover width, which pushes the call button to
            // the right edge.
            Text("回访详情", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // A mobile value that is empty or only whitespace disables the button and switches the
            // icon, description and tint together.
            val canCall = record.mobile.isNotBlank()
            IconButton(onClick = { onCall(record) }, enabled = canCall) {
                Icon(
                    imageVector = if (canCall) Icons.Rounded.Call else Icons.Rounded.PhoneDisabled,
                    contentDescription = if (canCall) "拨打" else "无手机号",
                    tint = if (canCall) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                )
            }
        }

        // verticalScroll comes before padding, so the horizontal padding applies inside the
        // scrolling content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FollowUpHeaderCard(record)
            DetailCard("通话信息") {
                // ifBlank turns empty or whitespace-only values into "-", so every row keeps a
                // visible value.
                InfoLine("通话时间", record.displayFullTime.ifBlank { "-" })
                InfoLine("时长", record.durationText.ifBlank { "-" })
                InfoLine("方向", record.direction.ifBlank { "-" })
                InfoLine("员工", record.userName.ifBlank { "-" })
            }
            // onSaved defaults to a no-op, so callers that pass nothing still get the edit card.
            FollowUpEditCard(record, onSaved)
            DetailCard("AI 分析") {
                InfoLine("AI 意向度", record.intentionName.ifBlank { "-" })
                InfoLine("分析状态", record.analysisStatus.ifBlank { "-" })
            }
            // The summary card is left out entirely when there is no summary, whereas the
            // transcript card below always appears.
            if (record.aiSummary.isNotBlank()) {
                DetailCard("AI 摘要") {
                    Text(record.aiSummary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (record.hasRecording) {
                DetailCard("通话录音") { RecordingPlayer(record) }
            }
            DetailCard("语音转写") {
                // The same blank check picks both the placeholder text and the dimmed outline
                // color.
                Text(
                    record.transcript.ifBlank { "暂无转写内容" },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (record.transcript.isBlank()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
                )
            }
            // Leaves space after the last card so it does not end flush with the bottom of the
            // screen.
            Spacer(Modifier.height(24.dp))
        }
    }
}
