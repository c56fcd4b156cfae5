package com.brimenix.crm.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.brimenix.crm.util.Perms

/** 权限状态：逐项显示是否已授权。 */
@Composable
fun PermissionStatusCard() {
    val ctx = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        tick++
        onPauseOrDispose { }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
    SettingsCard("权限状态") {
        tick
        Perms.labels(ctx).forEach { (label, granted) ->
            Row {
                Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(
                    if (granted) "已授权" else "未授权",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Necessary permissions and all-files access are requested by separate buttons.
        Row {
            Button(onClick = { launcher.launch(Perms.essential()) }) { Text("申请必要权限") }
            if (Perms.allFilesRequired() && !Perms.allFilesGranted()) {
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { Perms.openAllFilesAccess(ctx) }) { Text("开启所有文件访问") }
            }
        }
    }
}
