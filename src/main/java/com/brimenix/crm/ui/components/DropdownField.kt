/*
 * Builds a read-only picker: a text field showing the chosen option's name, a clear overlay that
 * opens a DropdownMenu, and one menu item per option. Only the open flag is local; the selected
 * value stays with the caller and changes through onSelect.
 */
package com.brimenix.crm.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brimenix.crm.data.remote.CodeOption

/** 只读下拉选择框；未选时显示 [placeholder]，选中即关闭菜单。 */
@Composable
fun DropdownField(
    label: String,
    value: CodeOption?,
    placeholder: String,
    options: List<CodeOption>,
    onSelect: (CodeOption) -> Unit,
) {
    // Held in remember, so each field tracks its own open state.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        // A null value shows an empty string, which lets the placeholder appear; typing is blocked
        // by readOnly and the no-op change handler.
        OutlinedTextField(
            value = value?.name.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // 覆盖在输入框上，接住只读输入框的点击
        Box(Modifier.matchParentSize().clickable { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before calling onSelect; with an empty options list the
            // menu opens with no items.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.name) },
                    onClick = { expanded = false; onSelect(option) },
                )
            }
        }
    }
}
