/*
 * Draws a tappable card summarising one WeCom group (name, member count, owner, channel, linked
 * projects and member counts), with a searchable member list when expanded. The caller owns the
 * expanded flag: a tap only reports the group's chatId through onToggle, and the caller must pass
 * the new state back in. WeComGroupRow passes labelled values to InfoLine and the member list to
 * MemberSection. MemberSection keeps its own search text and filters the members, then draws each
 * one through MemberRow and BindStatusChip.
 */
package com.brimenix.crm.ui.wecom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.WeComGroup
import com.brimenix.crm.data.WeComMember

@Composable
fun WeComGroupRow(
    group: WeComGroup,
    expanded: Boolean,
    onToggle: (String) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(group.chatId) },
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank group name falls back to a fixed placeholder. The weight lets the name
                // shrink and ellipsize, so the member count stays visible.
                Text(
                    group.groupName.ifBlank { "未命名群" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "成员 ${group.memberCount}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            InfoLine("群主", group.ownerName)
            // The conflict check comes first in the when below. A group marked "冲突" shows the
            // conflict text in the error color even when custorName is filled.
            val channelConflict = group.channelSource == "冲突"
            Text(
                text = "渠道：" + when {
                    channelConflict -> "渠道冲突"
                    group.custorName.isNotBlank() -> group.custorName
                    else -> "未识别"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (channelConflict) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank projectNames is replaced before it reaches InfoLine, so InfoLine's "-"
            // fallback never applies to this line.
            InfoLine("关联项目", group.projectNames.ifBlank { "未绑定" })
            Text(
                "企业 ${group.corpCount} · 外部 ${group.extCount} · 已绑定 ${group.boundCount}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
            // This is only a label that follows the expanded flag. The toggle itself comes from
            // the Surface's clickable.
            Text(
                if (expanded) "收起成员" else "查看成员",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 6.dp)
            )
            // MemberSection is composed only while expanded. Collapsing the card drops its
            // remembered query, so reopening starts with an empty search.
            if (expanded) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                MemberSection(group)
            }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // A blank value shows "-", so every line keeps its label.
    Text(
        text = "$label：${value.ifBlank { "-" }}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun MemberSection(group: WeComGroup) {
    // Keying on chatId resets the query if this composition slot is given a different group.
    var query by remember(group.chatId) { mutableStateOf("") }
    // The filtered list is recomputed only when the query or the group changes. The keyword is
    // trimmed, so an all-space query shows every member. A member matches if any of the four
    // fields contains the keyword, ignoring case. For example, typing "待确认" lists only members
    // with that bind status.
    val members = remember(query, group) {
        val keyword = query.trim()
        if (keyword.isEmpty()) group.members else group.members.filter {
            it.name.contains(keyword, ignoreCase = true) ||
                it.weChatNickname.contains(keyword, ignoreCase = true) ||
                it.companyName.contains(keyword, ignoreCase = true) ||
                it.bindStatus.contains(keyword, ignoreCase = true)
        }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        placeholder = { Text("搜索成员", style = MaterialTheme.typography.bodySmall) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodySmall,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    )
    // The same empty message appears whether the group has no members or the search matches none.
    if (members.isEmpty()) {
        Text(
            "暂无成员",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 6.dp)
        )
    } else {
        // Members are laid out eagerly inside the card's Column, so every matching member is
        // composed at once.
        members.forEach { MemberRow(it) }
    }
}

@Composable
private fun MemberRow(member: WeComMember) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title falls back from name to WeChat nickname, then to "-".
            Text(
                text = member.name.ifBlank { member.weChatNickname }.ifBlank { "-" },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            BindStatusChip(member.bindStatus)
        }
        val sub = buildList {
            // The nickname is added only when it differs from the name. For name "Li" and nickname
            // "Li", nothing is added, so the title is not repeated.
            if (member.weChatNickname.isNotBlank() && member.weChatNickname != member.name) add("微信昵称：${member.weChatNickname}")
            if (member.typeName.isNotBlank()) add(member.typeName)
            if (member.companyName.isNotBlank()) add(member.companyName)
        }.joinToString(" · ")
        // When nickname, type and company all yield nothing, the joined string is empty and the
        // subtitle line is skipped.
        if (sub.isNotBlank()) {
            Text(
                sub,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun BindStatusChip(status: String) {
    // A blank status draws no chip at all.
    if (status.isBlank()) return
    // Only exact matches get a dedicated color. Any other status text is shown in the outline
    // color.
    val color = when (status) {
        "已绑定" -> MaterialTheme.colorScheme.primary
        "待确认" -> Color(0xFFE6A23C)
        else -> MaterialTheme.colorScheme.outline
    }
    Text(status, style = MaterialTheme.typography.labelSmall, color = color)
}
