/*
 * Shows a settings card explaining that the system phone app must have automatic call recording
 * turned on, with one button that tries to open the system call-recording settings and one that
 * shows the enable steps. If the settings page cannot be opened, a red hint appears under the
 * buttons and the steps dialog opens automatically. Both flags are local remembered state, and the
 * dialog text comes from the profile's enableSteps.
 */
package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimenix.crm.record.source.RecordingSourceProfile
import com.brimenix.crm.util.AutoRecording

@Composable
fun AutoRecordingCard(profile: RecordingSourceProfile) {
    val context = LocalContext.current
    // Either button can set this to true, and dismissing or confirming the dialog sets it back to
    // false.
    var showDialog by remember { mutableStateOf(false) }
    // Once set, this stays true until a later successful open resets it to false, so the hint
    // remains visible after the dialog is closed.
    val showFailed = remember { mutableStateOf(false) }

    SettingsCard(title = "手机自动录音") {
        Text(
            "通话录音由系统「电话」App 完成，需先开启系统自动录音，本应用才能归集和上传。",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // Buttons to enable auto-recording or view the steps.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The Boolean returned by openCallRecordingSettings decides the outcome. If it is
            // false, the hint is shown and the dialog opens. If it is true, any earlier hint is
            // cleared.
            Button(onClick = {
                // If the system settings page can't be opened, fall back to the manual steps dialog
                val opened = AutoRecording.openCallRecordingSettings(context)
                showFailed.value = !opened
                if (showFailed.value) showDialog = true
            }) { Text("去开启") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { showDialog = true }) { Text("查看步骤") }
        }
        if (showFailed.value) {
            Spacer(Modifier.height(6.dp))
            Text(
                "未能自动跳转到录音设置页，请按步骤手动开启。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // AlertDialog draws in its own window, so placing it after the card does not change the card's
    // layout.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text("知道了") }
            },
            title = { Text("开启自动录音") },
            text = { Text(profile.enableSteps) },
        )
    }
}
