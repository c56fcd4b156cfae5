/*
 * Hosts the groups view and starts one load on first composition; the Unit key stops recomposition
 * from reloading.
 */
package com.brimenix.crm.ui.wecom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun WeComGroupsScreen(vm: WeComGroupsViewModel = viewModel()) {
    LaunchedEffect(Unit) { vm.load() }
    WeComGroupsView(vm)
}
