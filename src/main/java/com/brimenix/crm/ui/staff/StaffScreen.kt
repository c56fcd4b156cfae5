/*
 * Renders channel staff management for a session. It asks the view model to load, then shows a
 * placeholder unless the role name matches the supervisor string. Otherwise it shows the staff
 * list. A list action stores the chosen staff member and target state in pending, which opens a
 * confirmation dialog. Confirming clears pending before calling setLeave and shows the callback's
 * message as a toast.
 */
package com.brimenix.crm.ui.staff

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.data.ChannelStaff
import com.brimenix.crm.data.Session
import com.brimenix.crm.ui.clues.EmptyClueList

/** 本渠道员工管理，仅渠道主管可用。 */
@Composable
fun StaffScreen(session: Session, vm: StaffViewModel = viewModel()) {
    // Keyed on Unit, this runs once per entry into composition and sits before the role check, so
    // the load is requested for every role.
    LaunchedEffect(Unit) { vm.load() }
    // Exact string match: any other role name, including a blank one, gets the placeholder.
    if (session.roleTypeName != "渠道主管") {
        EmptyClueList(false, null, "仅渠道主管可用", "公司员工管理用于维护本渠道员工")
        return
    }

    // Null means no dialog is shown; the Boolean is true to set leave and false to restore to
    // active duty.
    var pending by remember { mutableStateOf<Pair<ChannelStaff, Boolean>?>(null) }
    // Read during composition because the setLeave callback runs later, where composition locals
    // cannot be read.
    val ctx = LocalContext.current

    StaffContent(
        vm,
        onAction = { staff, toLeave -> pending = staff to toLeave },
    )

    // Pending is cleared on both dismiss and confirm, so the dialog closes before the request
    // finishes.
    pending?.let { (staff, toLeave) ->
        LeaveConfirmDialog(
            staff = staff,
            toLeave = toLeave,
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                vm.setLeave(staff, toLeave) { _, msg ->
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }
}

@Composable
private fun LeaveConfirmDialog(
    staff: ChannelStaff,
    toLeave: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A blank real name falls back to the user name.
    val name = staff.realName.ifBlank { staff.userName }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (toLeave) "办理离职" else "恢复在职") },
        text = {
            if (toLeave) Text("确定将「$name」设置为离职？离职后将无法登录。")
            else Text("确定将「$name」恢复为在职？")
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The error colour marks setting leave as the destructive choice; restoring uses
                // the primary colour.
                Text(if (toLeave) "确定离职" else "恢复在职",
                    color = if (toLeave) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
