/*
 * Builds two settings cards of fixed explanatory text inside SettingsCard containers. The first
 * card explains that call audio comes from the system dialer's own recordings and adds a
 * legal-consent notice. The second shows the app name, the version and recording directory passed
 * in by the caller, and the automatic upload behaviour.
 */
package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CompatibilityCard() {
    // The first paragraph says the app reads and uploads a file only after the system has actually
    // written one, and creates no call record when no usable audio exists.
    SettingsCard("录音说明") {
        Text(
            "Android 16 / HyperOS / MIUI 可能限制三方应用采集通话音频。系统真正开始录音并写入文件后，应用才会读取该文件并上传；系统未录到可用音频时不会生成虚假通话记录。"
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "本应用不自行录制通话：Android 10 及以上系统禁止第三方应用获取通话音频，" +
                "用麦克风只能录到环境噪声。",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "通话录音由系统“电话”App 完成。本应用启动时按品牌与机型定位录音目录，" +
                "自动归集并播放；未开启系统自动录音时列表为空。",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The error colour sets the legal-consent notice apart as the card's warning.
        Text(
            "请遵守当地法律法规，并在合法、必要且取得对方同意的前提下保存通话录音。",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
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
        // Shown exactly as passed in, because the caller supplies the path and this card does no
        // lookup of its own.
        Text(storagePath, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        Text(
            "从本应用拨出的电话，通话结束且系统完成录音后，录音会自动上传到公司 CRM，并生成通话记录；上传失败的录音会保留在待重试队列。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
