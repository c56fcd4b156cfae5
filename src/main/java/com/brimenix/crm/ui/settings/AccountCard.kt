/*
 * Shows a settings card with the current account's display name and user name, plus two buttons
 * that each open a confirmation dialog. Two remembered booleans decide which dialog is visible.
 * Confirming either dialog clears its flag and then calls the same onLogout callback, so switching
 * account and logging out lead to the same action here. A missing session shows 未登录 with a blank
 * user name line.
 */
package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.sp

import com.brimenix.crm.data.Session

// ── 账号行 ─────────────────────────────────────────────────────────────────

@Composable
fun AccountCard(session: Session?, onLogout: () -> Unit) {
    // Each flag is kept across recompositions by remember. A button sets its flag, and the
    // matching dialog's buttons or dismiss request clear it.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    SettingsCard("当前账号") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Shows realName, or userName when realName is blank; for example, realName ""
                // with userName "li" shows "li". A null session, or a session whose realName is
                // null, shows 未登录.
                Text(
                    session?.realName?.ifBlank { session.userName } ?: "未登录",
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    session?.userName ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = { showLogoutDialog = true }) {
                Text("切换账号", fontSize = 12.sp)
            }
            // The error colour marks logout as destructive.
            TextButton(onClick = { showExitDialog = true }) { Text("退出登录", color = MaterialTheme.colorScheme.error) }
        }
    }
    if (showLogoutDialog) {
        // Tapping outside or pressing back only clears the flag. Only the confirm button calls
        // onLogout, and it clears the flag first.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("切换账号") },
            text = { Text("确认退出当前账号并登录其他账号吗？") },
            confirmButton = {
                TextButton(onClick = { showLogoutDialog = false; onLogout() }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("取消") }
            },
        )
    }
    // Follows the same flow as the switch dialog, but with an error-coloured confirm button. It
    // calls the same onLogout.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { Text("退出登录") },
            text = { Text("退出后需要重新输入账号密码才能使用。") },
            confirmButton = {
                TextButton(onClick = { showExitDialog = false; onLogout() }) { Text("退出", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) { Text("取消") }
            },
        )
    }
}
