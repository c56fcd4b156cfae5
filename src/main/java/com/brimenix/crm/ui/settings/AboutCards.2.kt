package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Three short paragraphs, 8dp apart: why the app does not record calls itself, where recordings
 * come from, and a legal notice in the error colour.
 */
internal val lambda2042381010 : @Composable ColumnScope.() -> Unit = {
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
Text(
                "请遵守当地法律法规，并在合法、必要且取得对方同意的前提下保存通话录音。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
}
