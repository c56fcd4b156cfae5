/*
 * Lays out the clue add/edit form as a stateless screen: each value arrives as a parameter and
 * each edit leaves through its change callback, so the caller owns the form state and any checks
 * before saving. A fixed header row sits above a scrolling column of single-line fields, province
 * and city pickers, a multi-line remark, an optional error and the save button. Cities arrive as
 * their own list, so linking them to the chosen province is left to the caller.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.layout.Arrangement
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
import com.brimenix.crm.ui.components.DropdownField

/** 线索新增/编辑表单（顶栏 + 滚动内容，保存在底部） */
@Composable
fun ClueEditForm(
    title: String,
    studentName: String,
    onStudentNameChange: (String) -> Unit,
    contact: String,
    onContactChange: (String) -> Unit,
    alternate: String,
    onAlternateChange: (String) -> Unit,
    wxCode: String,
    onWxChange: (String) -> Unit,
    province: CodeOption?,
    onProvinceChange: (CodeOption) -> Unit,
    city: CodeOption?,
    onCityChange: (CodeOption) -> Unit,
    provinces: List<CodeOption>,
    cities: List<CodeOption>,
    remark: String,
    onRemarkChange: (String) -> Unit,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the scrolling column, so back and title stay put while the form
        // scrolls.
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // spacedBy(12dp) puts a gap between every child, the spacers included.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With the 12dp gap after it, this spacer puts the first field 16dp below the top of
            // the scroll area.
            Spacer(Modifier.height(4.dp))
            Field("学生姓名", studentName, onStudentNameChange)
            Field("联系人", contact, onContactChange)
            Field("备用手机", alternate, onAlternateChange)
            Field("微信号", wxCode, onWxChange)
            DropdownField(label = "省份", value = province, placeholder = "请选择省份", options = provinces, onSelect = onProvinceChange)
            DropdownField(label = "城市", value = city, placeholder = "请选择城市", options = cities, onSelect = onCityChange)
            // Unlike the Field rows, remark is multi-line and starts three lines tall.
            OutlinedTextField(
                value = remark,
                onValueChange = onRemarkChange,
                label = { Text("备注") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            // The error shows right above the save button, and only while non-null.
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while saving, so another tap cannot call onSave again until the caller
            // clears saving.
            Button(onClick = onSave, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                Text(if (saving) "保存中…" else "保存")
            }
            // Together with the 12dp gap, this leaves 36dp under the button at the end of the
            // scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Every plain text field shares this setup: one line, full width, a floating label and no keyboard
 * type.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
