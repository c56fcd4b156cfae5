/*
 * Composable screen that shows either a clue list or one clue's detail, chosen by a locally
 * remembered selection. The list reads loading, error, query, total, loaded and filtered clues
 * from CluesViewModel and writes the query back through the search field. Leaving the detail view,
 * by system back or the back button, clears the selection and calls model.load() to refresh the
 * list. Dialing, editing and adding go to the caller's callbacks, and the add button is shown only
 * when canEdit is true.
 */
package com.brimenix.crm.ui.clues

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brimenix.crm.data.Clue
import com.brimenix.crm.ui.components.PermissionCard
import com.brimenix.crm.ui.components.ScreenHeader

/** Clue list with search; tapping a clue opens its detail view. */
@Composable
fun CluesView(
    model: CluesViewModel,
    permissionsGranted: Boolean,
    onRequestPermissions: () -> Unit,
    onDial: (phone: String, clueId: String) -> Unit,
    canEdit: Boolean,
    onEdit: (Clue) -> Unit,
    onAdd: () -> Unit,
) {
    var detail by remember { mutableStateOf<Clue?>(null) }

    // The BackHandler is only registered while a clue is selected, so system back closes the
    // detail view instead of leaving the screen.
    detail?.let { clue ->
        BackHandler { detail = null; model.load() }
        ClueDetail(
            clue = clue,
            onBack = { detail = null; model.load() },
            onDial = onDial,
            canEdit = canEdit,
            onEdit = { onEdit(clue) },
        )
        // Returning early means the list is not composed at all while the detail view is open.
        return
    }

    Column(Modifier.fillMaxSize()) {
        val subtitle = if (model.total > 0) {
            // With 20 clues loaded out of a total of 50, the subtitle gets the loaded count
            // appended; when all 50 are loaded, nothing is appended.
            val more = if (model.clues.size < model.total) "（已加载 ${model.clues.size} 条）" else ""
            "C端客户管理系统 · 共 ${model.total} 条线索$more"
        } else "C端客户管理系统"
        ScreenHeader("线索管理", subtitle) { if (canEdit) TextButton(onClick = onAdd) { Text("新增") } }
        if (!permissionsGranted) PermissionCard(
            title = "需要通话与录音权限",
            desc = "授权后才能一键拨号并在通话时自动录音。客户数据来自 CRM 线索列表。",
            buttonText = "授予必要权限", onClick = onRequestPermissions,
        )
        model.error?.let { msg ->
            ErrorCard(msg)
            TextButton(onClick = { model.load() }, modifier = Modifier.padding(start = 16.dp)) { Text("重试") }
        }
        SearchField(model.query, { model.query = it })

        when {
            // The spinner only replaces the list on a first load; a reload with clues already
            // present keeps the list visible.
            model.loading && model.clues.isEmpty() ->
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            model.filtered.isEmpty() ->
                EmptyClueList(isFiltered = model.query.isNotBlank(), modifier = Modifier.weight(1f))
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by clue id, so duplicate ids in filtered would make LazyColumn
                // fail.
                items(model.filtered, key = { it.id }) { clue ->
                    ClueRow(clue, onTap = { detail = it }, onDial = { onDial(it.mobile, it.id) })
                }
            }
        }
    }
}
