/*
 * Shows one clue's detail screen. A keyed effect loads the clue's base info, its linked follow-up
 * call records and its communication logs with the stored session, and keeps them in local state.
 * Rendering then picks one view in this order: the add-log screen when requested, a selected
 * follow-up record, otherwise the top bar and scrollable body. A save in either sub-screen closes
 * it and increments refreshKey, which reruns the effect and reloads all three sources.
 */
package com.brimenix.crm.ui.clues

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.ClueLog
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.CallRecordApi
import com.brimenix.crm.data.remote.CallRecordResult
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.data.remote.ClueInfoResult
import com.brimenix.crm.data.remote.ClueLogApi
import com.brimenix.crm.data.remote.ClueLogListResult
import com.brimenix.crm.ui.followup.FollowUpDetail

@Composable
fun ClueDetail(
    clue: Clue,
    onBack: () -> Unit,
    onDial: (number: String, clueId: String) -> Unit,
    canEdit: Boolean = false,
    onEdit: () -> Unit = {},
) {
    val context = LocalContext.current
    // Starts as the passed clue so the header has data before the info call returns, and it keeps
    // the last loaded value when a later info call fails.
    var detail by remember { mutableStateOf(clue) }
    var records by remember { mutableStateOf<List<CallRecord>>(emptyList()) }
    var logs by remember { mutableStateOf<List<ClueLog>>(emptyList()) }
    // Only ever set to false, so reloads after a save keep showing the old lists instead of a
    // loading state.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedRecord by remember { mutableStateOf<CallRecord?>(null) }
    var showAddLog by remember { mutableStateOf(false) }
    // 写操作后递增，触发基础信息 + 跟进记录 + 沟通记录重拉
    var refreshKey by remember { mutableIntStateOf(0) }

    // The effect reruns, cancelling any run still in progress, when the clue id changes or
    // refreshKey is incremented.
    LaunchedEffect(clue.id, refreshKey) {
        val s = Prefs.getSession(context)
        // Without a session the effect stops here, so records, logs and detail keep whatever they
        // held before.
        if (s == null) {
            error = "登录已过期，请重新登录"
            loading = false
            return@LaunchedEffect
        }
        // The three calls run one after another, and a later failure writes error only if none is
        // set yet. So if the info and log calls both fail, the info message is shown, while any
        // call that succeeds still updates its list.
        error = null
        // 1) 拉线索基础信息
        when (val info = ClueApi.info(s, context, clue.id)) {
            is ClueInfoResult.Success -> detail = info.clue
            is ClueInfoResult.Failure -> error = info.message
        }
        // 2) 拉关联回访记录（跟进）
        when (val r = CallRecordApi.loadByClue(s, context, clue.id)) {
            is CallRecordResult.Success -> records = r.items
            is CallRecordResult.Failure -> if (error == null) error = "回访记录加载失败：${r.message}"
        }
        // 3) 拉沟通记录，本地剔除通话类记录
        when (val r = ClueLogApi.loadByClue(s, context, clue.id)) {
            is ClueLogListResult.Success -> logs = r.items.filter { !it.isCall }
            is ClueLogListResult.Failure -> if (error == null) error = "沟通记录加载失败：${r.message}"
        }
        loading = false
    }

    // This is read on every recomposition, so if it is null the add-log screen is skipped even
    // when showAddLog is true.
    val currentSession = Prefs.getSession(context)
    if (showAddLog && currentSession != null) {
        AddClueLogScreen(
            session = currentSession,
            clue = detail,
            onBack = { showAddLog = false },
            onSaved = { showAddLog = false; refreshKey++ },
        )
        return
    }

    selectedRecord?.let { record ->
        BackHandler { selectedRecord = null }
        FollowUpDetail(
            record = record,
            onBack = { selectedRecord = null },
            onCall = { r -> onDial(r.mobile, r.clueId.ifBlank { detail.id }) },
            onSaved = { selectedRecord = null; refreshKey++ },
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        ClueDetailTopBar(
            detail = detail,
            onBack = onBack,
            onDial = { onDial(detail.mobile, detail.id) },
            canEdit = canEdit,
            onEdit = onEdit,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ClueDetailBody(
                detail = detail,
                records = records,
                logs = logs,
                loading = loading,
                error = error,
                onOpenRecord = { selectedRecord = it },
                onDial = onDial,
                onAddLog = { showAddLog = true },
            )
            // Leaves empty space below the last block at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
