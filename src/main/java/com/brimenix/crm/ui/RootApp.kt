/*
 * Chooses between the login screen and the main app from a session held in Compose state, read
 * from Prefs once. Logging in saves the session, starts the watch service and runs one immediate
 * check. Logging out clears the saved session and notifications, stops the service and sets the
 * state to null, which shows the login screen again.
 */
package com.brimenix.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.remote.AuthApi
import com.brimenix.crm.notify.CluePolling
import com.brimenix.crm.notify.ClueWatchService
import com.brimenix.crm.notify.NewClueNotifier
import com.brimenix.crm.ui.login.LoginScreen

/**
 * 入口路由：未登录时显示登录页，已登录时进入 [CrmApp]。
 *
 * [openClues] 与 [refreshTick] 原样往下递给 [CrmApp]。
 */
@Composable
fun RootApp(
    openClues: MutableState<Boolean> = remember { mutableStateOf(false) },
    refreshTick: MutableState<Int> = remember { mutableStateOf(0) },
) {
    val context = LocalContext.current
    // null 表示未登录。
    val session = remember {
        // Because of remember, Prefs is read only on the first composition; later changes arrive
        // only through session.value.
        mutableStateOf<Session?>(Prefs.getSession(context))
    }

    // Copying to a local val lets Kotlin smart-cast it to non-null Session in the else branch.
    val current = session.value
    if (current == null) {
        LoginScreen {
            Prefs.saveSession(context, it)
            session.value = it
            // 登录成功即拉起常驻检测并立刻检查一次。
            ClueWatchService.start(context)
            CluePolling.checkNow(context)
        }
    } else {
        // 会话缺 roleTypeName 时向服务端补取，并写回本地会话。
        LaunchedEffect(current.userId, current.roleTypeName) {
            if (current.roleTypeName.isBlank()) {
                // If the fetch returns null, nothing is saved and the role stays blank; the effect
                // reruns only when userId or roleTypeName changes.
                AuthApi.fetchRoleTypeName(current)?.let { name ->
                    Prefs.saveSessionRoleType(context, name)
                    // The new roleTypeName changes the effect key and restarts it, but the role is
                    // no longer blank, so the rerun does nothing.
                    session.value = current.copy(roleTypeName = name)
                }
            }
        }
        CrmApp(
            session = current,
            onLogout = {
                Prefs.clearSession(context)
                NewClueNotifier.clear(context)
                ClueWatchService.stop(context)
                session.value = null
            },
            openClues = openClues,
            refreshTick = refreshTick,
        )
    }
}
