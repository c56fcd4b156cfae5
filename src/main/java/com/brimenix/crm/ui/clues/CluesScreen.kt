/*
 * Shows either the clue list or, in its place, the edit screen for one clue, switching on local
 * editing state kept across recompositions. A change of refreshKey reloads the list through the
 * view model, and saving an edit closes the editor and reloads too. The permission flag is read on
 * first composition and read again when the system permission dialog returns.
 */
package com.brimenix.crm.ui.clues

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.data.Session
import com.brimenix.crm.ui.components.rememberCallLauncher
import com.brimenix.crm.util.Perms

@Composable
fun CluesScreen(session: Session, refreshKey: Int = 0, vm: CluesViewModel = viewModel()) {
    val ctx = LocalContext.current
    // Because of remember, the check runs once; afterwards only the permission-result callback
    // below updates the flag.
    var permGranted by remember { mutableStateOf(Perms.essentialGranted(ctx)) }
    val launchCall = rememberCallLauncher()
    // Keyed on refreshKey, so loading runs on first entry and again whenever the caller changes
    // the key, e.g. going from 0 to 1 starts a second load.
    LaunchedEffect(refreshKey) { vm.load() }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permGranted = Perms.essentialGranted(ctx)
    }

    var editing by remember { mutableStateOf(false) }
    // While editing is true, a null id opens the editor for a new clue and a non-null id edits
    // that clue.
    var editId by remember { mutableStateOf<String?>(null) }
    val closeEdit = { editing = false; editId = null }

    if (editing) {
        // The editor is closed first and load then runs in a coroutine, so the list reappears
        // right away and updates when the data arrives.
        ClueEditScreen(session, editId, onBack = closeEdit, onSaved = { closeEdit(); vm.load() })
    } else {
        CluesView(
            model = vm,
            permissionsGranted = permGranted,
            onRequestPermissions = { launcher.launch(Perms.essential()) },
            onDial = launchCall,
            canEdit = session.canEditClues,
            onEdit = { clue -> editId = clue.id; editing = true },
            // 新增线索：editId 为 null
            onAdd = { editId = null; editing = true },
        )
    }
}
