/*
 * Builds the settings tab as a scrolling stack of cards and, on request, swaps the whole screen
 * for the local recordings list. showRecordings is the only navigation state. The recording source
 * card sets it, and the back handler clears it to return to the cards. The device recording
 * profile is resolved once and shared by the auto-recording, source and about cards.
 */
package com.brimenix.crm.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimenix.crm.BuildConfig
import com.brimenix.crm.data.Session
import com.brimenix.crm.record.source.DeviceProfiles
import com.brimenix.crm.record.source.RecordingSourceProfile
import com.brimenix.crm.ui.components.ScreenHeader
import com.brimenix.crm.ui.records.RecordingsScreen

/** 「我的」页：账号、提醒、权限、录音设置与关于；可进入本机录音列表，返回键回到本页。 */
@Composable
fun SettingsScreen(session: Session, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Kept with remember only. If this composable leaves composition, it comes back showing the
    // cards.
    var showRecordings by remember { mutableStateOf(false) }
    if (showRecordings) {
        // Registered only while the list is shown. On the cards, back presses go to whatever
        // handles them outside this screen.
        BackHandler { showRecordings = false }
        RecordingsScreen()
        // The early return skips the card column entirely, so the profile is not resolved while
        // the list is open.
        return
    }
    // remember keeps resolve from running again on each recomposition.
    val profile = remember { DeviceProfiles.resolve(context) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("我的", "账号、提醒与录音设置")
        Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AccountCard(session, onLogout)
            NewClueNoticeCard()
            PermissionStatusCard()
            AutoRecordingCard(profile)
            RecordingSourceCard(profile) { showRecordings = true }
            CompatibilityCard()
            // Passes the recording directories to the about card one per line.
            AboutCard(BuildConfig.VERSION_NAME, profile.directories.joinToString("\n"))
        }
    }
}

/** 录音来源适配：本机识别到的品牌与系统，以及本机录音列表入口。 */
@Composable
private fun RecordingSourceCard(profile: RecordingSourceProfile, onOpenRecordings: () -> Unit) {
    SettingsCard("录音来源适配") {
        Text("品牌：${profile.brandLabel}　型号：${profile.model}", style = MaterialTheme.typography.bodySmall)
        Text("系统：${profile.romLabel} · ${profile.androidVersion}", style = MaterialTheme.typography.bodySmall)
        // A device warning appears only when non-blank, and in the error colour.
        if (profile.warning.isNotBlank()) {
            Text(profile.warning, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onOpenRecordings) { Text("查看本机录音") }
    }
}
