/*
 * Edits the follow-up result of one call record in a Compose card and saves it through
 * CallRecordApi. When the card opens, it loads the intention, status and project options, then
 * fills blank choices from the linked clue. Each picker sets a touched flag, and the save handler
 * reads these flags to decide which choice fields to send. The date, call result, remark and
 * content are sent on every save. A successful save calls onSaved, while an expired session or a
 * failed save only shows a toast.
 */
package com.brimenix.crm.ui.followup

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.CallRecordApi
import com.brimenix.crm.data.remote.CallRecordSaveResult
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.data.remote.ClueInfoResult
import com.brimenix.crm.data.remote.NamedOption
import com.brimenix.crm.data.remote.OptionApi
import com.brimenix.crm.ui.components.DetailCard
import kotlinx.coroutines.launch

/** 回访后状态维护：下拉/多选/日期 + 状态为已成交时展示成单项目。保存时会话失效则提示重新登录。 */
@Composable
fun FollowUpEditCard(record: CallRecord, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The option lists are remembered without a key, so they carry over when the record changes
    // and stay until the effect below reloads them.
    val intentions = remember { mutableStateOf<List<NamedOption>>(emptyList()) }
    val statuses = remember { mutableStateOf<List<NamedOption>>(emptyList()) }
    val projects = remember { mutableStateOf<List<NamedOption>>(emptyList()) }
    // Keying on record.id resets every edit and touched flag to the new record's stored values
    // when another record is shown.
    var intentionId by remember(record.id) { mutableStateOf(record.intentionId) }
    var statusId by remember(record.id) { mutableStateOf(record.statusId) }
    var successProject by remember(record.id) { mutableStateOf(record.successProject) }
    var intentionTouched by remember(record.id) { mutableStateOf(false) }
    var statusTouched by remember(record.id) { mutableStateOf(false) }
    var projectTouched by remember(record.id) { mutableStateOf(false) }
    var followDate by remember(record.id) { mutableStateOf(record.followDate) }
    var callResult by remember(record.id) { mutableStateOf(record.callResult) }
    var remark by remember(record.id) { mutableStateOf(record.remark) }
    var content by remember(record.id) { mutableStateOf(record.txtContent) }
    // The saving flag is not keyed, so a request still running keeps the button disabled even
    // after the record changes.
    var saving by remember { mutableStateOf(false) }

    // This effect reruns for each record id and stops silently when there is no session. The three
    // option calls run one after another, so the clue fill happens only after all of them return.
    LaunchedEffect(record.id) {
        val session = Prefs.getSession(context) ?: return@LaunchedEffect
        intentions.value = OptionApi.intentions(session, context)
        statuses.value = OptionApi.statuses(session, context)
        projects.value = OptionApi.projects(session, context)
        if (record.clueId.isNotBlank()) {
            // Fill empty fields of the record from the clue
            val info = ClueApi.info(session, context, record.clueId) as? ClueInfoResult.Success ?: return@LaunchedEffect
            val clue = info.clue
            // Checks the record's stored value and skips fields the user already picked. Values
            // filled from the clue are not marked touched, so a save sends null for them unless the
            // user picks again.
            if (record.intentionId.isBlank() && !intentionTouched) intentionId = clue.intentionId
            if (record.statusId.isBlank() && !statusTouched) statusId = clue.statusId
            if (record.successProject.isBlank() && !projectTouched) successProject = clue.successProject
        }
    }

    // If statuses have not loaded or statusId matches no option, this is false. The project picker
    // then stays hidden and the save check for missing projects is skipped.
    val isSuccessStatus = statuses.value.firstOrNull { it.id == statusId }?.isSuccess == true
    // Projects are stored as a comma-joined string. For example, "a,,b" becomes {a, b}, and ""
    // becomes an empty set, because split returns [""], which the filter drops.
    val successProjectSet = successProject.split(',').filter { it.isNotBlank() }.toSet()
    DetailCard("回访结果维护") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionField("意向度", intentions.value, intentionId) {
                intentionTouched = true
                intentionId = it.id
            }
            OptionField("线索状态", statuses.value, statusId) {
                statusTouched = true
                statusId = it.id
                // Picking a non-success status clears the projects and marks them touched. The
                // next save then sends an empty project string instead of null.
                if (!it.isSuccess) {
                    successProject = ""
                    projectTouched = true
                }
            }
            if (isSuccessStatus) {
                // The chosen set is joined back with commas in the set's iteration order.
                MultiOptionField("成单项目", projects.value, successProjectSet) {
                    projectTouched = true
                    successProject = it.joinToString(",")
                }
            }
            // Date, call result, remark and content have no touched flag, so the save always sends
            // their current values.
            DateField("下次回访", followDate) { followDate = it }
            OutlinedTextField(
                value = callResult,
                onValueChange = { callResult = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("通话结果") },
                singleLine = true
            )
            OutlinedTextField(
                value = remark,
                onValueChange = { remark = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备注") },
                minLines = 2
            )
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("回访内容") },
                minLines = 3
            )
            // The session is read again on click because it may have expired after the card
            // loaded. The save is refused when a success status has no project, even if that
            // status came from the clue. Projects are sent whenever the status or projects were
            // touched.
            Button(
                onClick = {
                    val session = Prefs.getSession(context)
                    if (session == null) {
                        Toast.makeText(context, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (isSuccessStatus && successProjectSet.isEmpty()) {
                        Toast.makeText(context, "状态为已成交时，请选择成单项目", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    saving = true
                    scope.launch {
                        // Only fields the user touched are sent; untouched ones go as null
                        val result = CallRecordApi.update(
                            session,
                            context,
                            record.id,
                            if (intentionTouched) intentionId else null,
                            if (statusTouched) statusId else null,
                            statusTouched,
                            if (statusTouched || projectTouched) successProject else null,
                            followDate,
                            callResult,
                            remark,
                            content
                        )
                        // The flag is cleared before the result is handled, so the button is
                        // enabled again after both success and failure.
                        saving = false
                        when (result) {
                            CallRecordSaveResult.Success -> {
                                Toast.makeText(context, "回访结果已保存", Toast.LENGTH_SHORT).show()
                                // onSaved runs after the toast. What the card shows next is left
                                // to the caller.
                                onSaved()
                            }
                            is CallRecordSaveResult.Failure -> {
                                // The edits stay in state after a failure, so the user can press
                                // save again without retyping.
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving
            ) {
                Text(if (saving) "保存中…" else "保存回访结果")
            }
        }
    }
}
