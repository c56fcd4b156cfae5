package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tells users that uploads depend on the system recorder actually writing a file, so this text
 * should stay in step with the recording pipeline.
 */
@Composable
fun CompatibilityCard() {
    SettingsCard("录音说明") {
        Text(
            "Android 16 / HyperOS / MIUI 可能限制三方应用采集通话音频。系统真正开始录音并写入文件后，应用才会读取该文件并上传；系统未录到可用音频时不会生成虚假通话记录。"
        )
    }
}

@Composable
fun AboutCard(versionName: String, storagePath: String) {
    SettingsCard("关于") {
        Text("应用名称：C端客户管理系统", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Text("版本：$versionName", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "系统录音目录",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The directory path is shown exactly as the caller passes it.
        Text(storagePath, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        Text(
            "从本应用拨出的电话，通话结束且系统完成录音后，录音会自动上传到公司 CRM，并生成通话记录；上传失败的录音会保留在待重试队列。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
