/*
 * Loads follow-up records once on entry and passes each call request's mobile and clueId to the
 * call launcher.
 */
package com.brimenix.crm.ui.followup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.ui.components.rememberCallLauncher

@Composable
fun FollowUpScreen(model: FollowUpViewModel = viewModel()) {
    val place = rememberCallLauncher()

    // The Unit key makes this run once on entry, not on every recomposition.
    LaunchedEffect(Unit) { model.load() }

    FollowUpView(model, onCall = { place(it.mobile, it.clueId) })
}
