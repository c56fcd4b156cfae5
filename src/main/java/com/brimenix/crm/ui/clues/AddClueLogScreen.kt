package com.brimenix.crm.ui.clues

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.remote.ClueLogApi
import com.brimenix.crm.data.remote.ClueLogSaveResult
import com.brimenix.crm.data.remote.CodeOption
import com.brimenix.crm.data.remote.NamedOption
import com.brimenix.crm.data.remote.OptionApi
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset

/** 为线索新增一条回访记录：加载选项，选择日期，校验成单项目后保存。 */
@Composable
fun AddClueLogScreen(session: Session, clue: Clue, onBack: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var intentions by remember { mutableStateOf(emptyList<NamedOption>()) }
    var statuses by remember { mutableStateOf(emptyList<NamedOption>()) }
    var projects by remember { mutableStateOf(emptyList<NamedOption>()) }
    var intention by remember { mutableStateOf<CodeOption?>(null) }
    var status by remember { mutableStateOf<NamedOption?>(null) }
    var checkedProjects by remember { mutableStateOf(emptySet<String>()) }
    var followDate by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var pickDate by remember { mutableStateOf(false) }

    LaunchedEffect(clue.id) {
        intentions = OptionApi.intentions(session, ctx)
        statuses = OptionApi.statuses(session, ctx)
        projects = OptionApi.projects(session, ctx)
    }
    BackHandler(onBack = onBack)

    ClueLogForm(
        clueTitle = clue.studentName.ifBlank { clue.displayName },
        intentions = intentions, statuses = statuses, projects = projects,
        intention = intention, onIntention = { intention = it },
        // 表单回传 CodeOption，映射回 NamedOption 以保留 isSuccess
        status = status, onStatus = { o -> status = statuses.firstOrNull { it.id == o.code } },
        checkedProjects = checkedProjects,
        onToggleProject = { id -> checkedProjects = if (id in checkedProjects) checkedProjects - id else checkedProjects + id },
        followDate = followDate, onPickDate = { pickDate = true },
        content = content, onContent = { content = it },
        saving = saving, error = error,
        onBack = onBack,
        onSave = {
            val success = status?.isSuccess == true
            if (success && checkedProjects.isEmpty()) {
                error = "状态为已成交时，请选择成单项目"
                return@ClueLogForm
            }
            error = null
            saving = true
            val body = JSONObject()
                .put("ClueId", clue.id)
                .put("IntentionId", intention?.code ?: "")
                .put("StatusId", status?.id ?: "")
                // 非成单状态不带已勾选的项目
                .put("SuccessProject", if (success) checkedProjects.joinToString(",") else "")
                .put("FollowDate", followDate)
                .put("TxtContent", content.trim())
                .put("Updated_By", session.userId)
            scope.launch {
                when (val r = ClueLogApi.save(session, ctx, body)) {
                    is ClueLogSaveResult.Success -> {
                        Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
                        onSaved()
                    }
                    is ClueLogSaveResult.Failure -> { saving = false; error = r.message }
                }
            }
        },
    )

    if (pickDate) {
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    // 选中日期按 UTC 零点返回
                    state.selectedDateMillis?.let { followDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
                    pickDate = false
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消") } },
        ) { DatePicker(state = state) }
    }
}
