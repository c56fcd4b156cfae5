/*
 * Two composables for the recordings screen: a fixed notice banner and an empty-list placeholder.
 * The banner takes no parameters and holds no state, and says recordings now come straight from
 * the central server. The placeholder asks Perms whether all-files access is required and not yet
 * granted. If so, it explains that the recording folder is hidden and shows a button that opens
 * the system setting. Otherwise it tells the user to turn on automatic call recording in the phone
 * app.
 */
package com.brimenix.crm.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MicNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimenix.crm.util.Perms

@Composable
fun RecordingNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFFFF7E6)
    ) {
        Text(
            "已改为“服务器录音直连”：本机不再扫描读取录音文件，低功耗直连中心服务器。录音下载后仍可在员工端插件提交“关联到公海/客户”。",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The caller's modifier comes first, so fillMaxSize and the 40 dp padding are added after any size
 * or padding it sets.
 */
@Composable
fun EmptyRecordings(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Recomputed on every recomposition and not held in state, so a grant made in the settings
    // screen shows up only after this composable recomposes.
    val needAllFiles = Perms.allFilesRequired() && !Perms.allFilesGranted()
    Column(
        modifier = modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null content description marks the icon as decorative, since the title text below
        // carries the meaning.
        Icon(Icons.Rounded.MicNone, null, modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.height(12.dp))
        Text("还没有通话录音", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            if (needAllFiles)
                "系统用 .nomedia 隐藏了录音目录，需要开启“所有文件访问”才能直接读取录音文件"
            else
                "请在系统“电话”App 中开启通话自动录音，详见「设置 → 录音来源适配」，通话结束后回到本页刷新",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Uses the same flag as the message above, so the button appears only alongside the
        // all-files explanation.
        if (needAllFiles) {
            Spacer(Modifier.height(10.dp))
            // ctx was read from LocalContext at the top of the composable, because a composition
            // local can't be read inside the onClick lambda.
            TextButton(onClick = { Perms.openAllFilesAccess(ctx) }) {
                Text("开启所有文件访问")
            }
        }
    }
}
