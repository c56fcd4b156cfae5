package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The error colour marks logout as destructive. The RowScope receiver fits a Material button's
 * content slot.
 */
internal val lambda638294225 : @Composable RowScope.() -> Unit = { Text("退出登录", color = MaterialTheme.colorScheme.error) }

internal val lambda840756309 : @Composable () -> Unit = { Text("退出登录") }

/**
 * Warns that the account and password must be entered again after logging out.
 */
internal val lambdaMinus1062703786 : @Composable () -> Unit = { Text("退出后需要重新输入账号密码才能使用。") }

internal val lambdaMinus1480034098 : @Composable RowScope.() -> Unit = { Text("退出", color = MaterialTheme.colorScheme.error) }

internal val lambdaMinus991986992 : @Composable RowScope.() -> Unit = { Text("取消") }
