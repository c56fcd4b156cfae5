/*
 * Shows today's tasks and, when a row with a clue id is tapped, swaps the list for that clue's
 * detail view. The selected task and the permission flag are held in composition, and the view
 * model runs loadUnread and reload whenever refreshKey changes and reload again when the detail
 * closes.
 */
package com.brimenix.crm.ui.todaytasks

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.TodayTask
import com.brimenix.crm.ui.clues.ClueDetail
import com.brimenix.crm.ui.components.rememberCallLauncher
import com.brimenix.crm.util.Perms

@Composable
fun TodayTasksScreen(refreshKey: Int = 0, vm: TodayTasksViewModel = viewModel()) {
    val ctx = LocalContext.current
    // Checked once when first composed, and re-checked only in the permission result callback.
    val essentialGranted = remember { mutableStateOf(Perms.essentialGranted(ctx)) }
    // task whose clue detail is open; null shows the list
    val selected = remember { mutableStateOf<TodayTask?>(null) }
    val call = rememberCallLauncher()

    // Runs on first composition and again each time the parent passes a new refreshKey.
    LaunchedEffect(refreshKey) {
        vm.loadUnread()
        vm.reload()
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { essentialGranted.value = Perms.essentialGranted(ctx) }

    // The early return keeps the list out of composition while a detail is open.
    selected.value?.let { task ->
        val close = {
            selected.value = null
            vm.reload()
        }
        // Back closes the detail rather than leaving the screen.
        BackHandler { close() }
        ClueDetail(task.toClue(), onBack = close, onDial = call)
        return
    }

    TodayTasksView(
        vm = vm,
        permissionsGranted = essentialGranted.value,
        onRequestPermissions = { permLauncher.launch(Perms.essential()) },
        // rows without a clue can't open a detail
        onOpen = { task -> if (task.clueId.isNotBlank()) selected.value = task },
        onCall = { task -> call(task.mobile, task.clueId) }
    )
}

/**
 * The four trailing Clue arguments are positional empty strings.
 */
private fun TodayTask.toClue() = Clue(
    id = clueId, studentName = studentName, contact = contact, mobile = mobile,
    statusName = statusName, intentionName = intentionName, custorName = custorName,
    "", "", "", ""
)
