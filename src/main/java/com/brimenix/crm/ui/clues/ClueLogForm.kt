/*
 * Renders a stateless form for adding a follow-up record to a clue: every shown value arrives as a
 * parameter and every edit leaves through a callback, so the caller owns all state and must feed
 * updated values back for the screen to change. The back button and title sit in a fixed top row,
 * while the fields, error text and save button scroll below it. Project checkboxes appear only for
 * a success status.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.remote.CodeOption
import com.brimenix.crm.data.remote.NamedOption
import com.brimenix.crm.ui.components.DropdownField

/** 新增回访记录表单（顶栏 + 滚动内容，保存在底部） */
@Composable
fun ClueLogForm(
    clueTitle: String,
    intentions: List<NamedOption>,
    statuses: List<NamedOption>,
    projects: List<NamedOption>,
    intention: CodeOption?,
    onIntention: (CodeOption) -> Unit,
    status: NamedOption?,
    onStatus: (CodeOption) -> Unit,
    checkedProjects: Set<String>,
    onToggleProject: (String) -> Unit,
    followDate: String,
    onPickDate: () -> Unit,
    content: String,
    onContent: (String) -> Unit,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // The top row is outside the scrolling column, so it stays visible while the fields scroll.
    Column(
        Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(
                text = "新增回访记录",
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Padding comes after verticalScroll, so it insets the scrolled content. spacedBy adds
        // 12dp between children, so the 4dp Spacer yields 16dp above the clue line.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(4.dp))
            Text("线索：$clueTitle", style = MaterialTheme.typography.bodyMedium)

            // The option lists arrive as NamedOption and are mapped to CodeOption by id and name,
            // the type DropdownField takes.
            DropdownField(
                label = "意向度",
                value = intention,
                placeholder = "请选择意向度",
                options = intentions.map { CodeOption(it.id, it.name) },
                onSelect = onIntention,
            )
            // status is a NamedOption but onStatus receives a CodeOption, so the caller must match
            // the id back to a NamedOption for isSuccess below to work.
            DropdownField(
                label = "线索状态",
                value = status?.let { CodeOption(it.id, it.name) },
                placeholder = "请选择线索状态",
                options = statuses.map { CodeOption(it.id, it.name) },
                onSelect = onStatus,
            )
            // A null status or isSuccess false hides the checkboxes. checkedProjects is left
            // untouched, so earlier ticks persist.
            if (status?.isSuccess == true) {
                Text("成单项目", style = MaterialTheme.typography.labelLarge)
                // The row click and the checkbox both call onToggleProject with the same id, and
                // the checkbox's new boolean is ignored. The caller must flip membership: add the
                // id if absent, remove it if present.
                projects.forEach { p ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onToggleProject(p.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = checkedProjects.contains(p.id),
                            onCheckedChange = { onToggleProject(p.id) },
                        )
                        Text(p.name, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // 日期字段只读，点击由覆盖其上的透明 Box 处理
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // onValueChange does nothing, so the text changes only when the caller supplies a
                // new followDate, normally after onPickDate.
                OutlinedTextField(
                    value = followDate,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("回访日期") },
                    placeholder = { Text("请选择日期") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // matchParentSize gives this Box the text field's size. It is drawn after the
                // field, so it sits on top and receives the taps.
                Box(
                    Modifier
                        .matchParentSize()
                        .clickable { onPickDate() },
                )
            }
            OutlinedTextField(
                value = content,
                onValueChange = onContent,
                label = { Text("回访内容") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
            // The error line renders whenever error is non-null, including an empty string.
            if (error != null) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabling the button while saving stops repeat taps from calling onSave again until
            // the caller clears saving.
            Button(
                onClick = onSave,
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (saving) "保存中…" else "保存") }
            // Bottom space keeps the button clear of the scroll end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
