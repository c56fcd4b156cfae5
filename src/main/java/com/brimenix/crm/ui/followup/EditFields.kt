/*
 * Provides three Compose form fields that each show an outlined button summarising the current
 * value and open a dialog to change it when tapped. Each field keeps only its own remembered
 * expanded flag. The chosen value belongs to the caller and comes back through the callback, so
 * the button text changes only when the caller passes the new value in. Single choice commits on
 * tap, multiple choice buffers edits in a draft set until confirmed, and the date field converts
 * between text dates and UTC epoch millis through parseDate and formatDate.
 */
package com.brimenix.crm.ui.followup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.remote.NamedOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun OptionField(
    label: String,
    options: List<NamedOption>,
    selectedId: String,
    onSelect: (NamedOption) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    // An id that matches no option, including a blank one, shows the placeholder text rather than
    // the raw id.
    val selectedName = options.firstOrNull { it.id == selectedId }?.name ?: "未设置"
    OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("$label：$selectedName")
            Text("选择", style = MaterialTheme.typography.labelSmall)
        }
    }
    if (expanded.value) {
        AlertDialog(
            onDismissRequest = { expanded.value = false },
            title = { Text("选择$label") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    options.forEach { option ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Both the row click and the radio button select the option and
                                // close the dialog, so one tap commits the choice and there is no
                                // cancel step.
                                onSelect(option)
                                expanded.value = false
                            }.padding(vertical = 6.dp),
                        ) {
                            RadioButton(selected = option.id == selectedId, onClick = { onSelect(option); expanded.value = false })
                            Text(option.name)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { expanded.value = false }) { Text("关闭") } },
        )
    }
}

@Composable
fun MultiOptionField(
    label: String,
    options: List<NamedOption>,
    selectedIds: Set<String>,
    onConfirm: (Set<String>) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    // Names follow the order of options, not of selectedIds, and ids missing from options are left
    // out of the summary.
    val selectedNames = options.filter { it.id in selectedIds }.map { it.name }
    OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // An empty selection joins to an empty string, which ifBlank replaces with the
            // placeholder.
            Text("$label：${selectedNames.joinToString("、").ifBlank { "未选择" }}")
            Text("选择", style = MaterialTheme.typography.labelSmall)
        }
    }
    if (expanded.value) {
        // The draft exists only while the dialog is shown, so it starts again from selectedIds
        // each time the dialog opens, and edits are dropped on cancel or outside dismissal.
        val draft = remember { mutableStateOf(selectedIds) }
        AlertDialog(
            onDismissRequest = { expanded.value = false },
            title = { Text("选择$label") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    options.forEach { option ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Set minus and plus build a new set rather than changing the old
                                // one, so assigning it changes the state value and the checkboxes
                                // recompose.
                                draft.value = if (draft.value.contains(option.id)) {
                                    draft.value - option.id
                                } else {
                                    draft.value + option.id
                                }
                            }.padding(vertical = 6.dp),
                        ) {
                            // onCheckedChange is null so the clickable row alone handles the
                            // toggle, and the checkbox only mirrors the draft.
                            Checkbox(checked = draft.value.contains(option.id), onCheckedChange = null)
                            Text(option.name)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { onConfirm(draft.value); expanded.value = false }) { Text("确认") } },
            dismissButton = { TextButton(onClick = { expanded.value = false }) { Text("取消") } },
        )
    }
}

@Composable
fun DateField(
    label: String,
    value: String,
    onPick: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("$label：${value.ifBlank { "未设置" }}")
            Text("选择", style = MaterialTheme.typography.labelSmall)
        }
    }
    if (expanded.value) {
        // A blank or unparseable value gives a null initial selection, so the picker opens with no
        // day chosen.
        val state = rememberDatePickerState(initialSelectedDateMillis = parseDate(value))
        DatePickerDialog(
            onDismissRequest = { expanded.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val picked = state.selectedDateMillis
                        onPick(picked?.let(::formatDate) ?: value)
                        expanded.value = false
                    },
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { expanded.value = false }) { Text("取消") } },
        ) {
            DatePicker(state = state)
        }
    }
}

/**
 * Slashes become dashes and only the first ten characters are kept, so text shaped like yyyy/MM/dd
 * followed by a time becomes yyyy-MM-dd and parses to midnight UTC. Blank text gives null, and
 * parse failures are caught by runCatching and also give null.
 */
private fun parseDate(value: String): Long? =
    value.trim().takeIf { it.isNotBlank() }?.runCatching {
        LocalDate.parse(replace('/', '-').take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }?.getOrNull()

/**
 * UTC matches parseDate and the picker's UTC-midnight millis, so the chosen day is not shifted by
 * a local zone. Null gives an empty string, and output is always dash-separated even when the
 * input used slashes.
 */
private fun formatDate(millis: Long?): String =
    millis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }.orEmpty()
