package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Necessary permissions and all-files access are requested by separate buttons.
 */
internal val lambda128665855 : @Composable RowScope.() -> Unit = { Text("申请必要权限") }

internal val lambdaMinus696961850 : @Composable RowScope.() -> Unit = { Text("开启所有文件访问") }
