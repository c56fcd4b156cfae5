/*
 * Renders one staff member as a rounded card with name, role, account, mobile and, for staff who
 * have left, the leave time, plus one button that asks the caller to flip leave status. The card
 * keeps no state of its own.
 */
package com.brimenix.crm.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.ChannelStaff

@Composable
fun StaffRow(item: ChannelStaff, busy: Boolean, onAction: (Boolean) -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the account name when realName is blank. weight(1f) gives the name
                // the spare width and ellipsizes it, so the role label stays visible.
                Text(item.realName.ifBlank { item.userName }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(item.roleName.ifBlank { "渠道业务" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            InfoLine("账号", item.userName)
            InfoLine("手机", item.mobile)
            if (item.isLeave) InfoLine("离职时间", item.leaveTime)
            Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // For example, with isLeave false a tap calls onAction(true).
                TextButton(enabled = !busy, onClick = { onAction(!item.isLeave) }) {
                    Text(if (item.isLeave) "恢复在职" else "办理离职", color = if (item.isLeave) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // A blank value shows as a dash, so the label still has something after it.
    Text("$label：${value.ifBlank { "-" }}", maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
