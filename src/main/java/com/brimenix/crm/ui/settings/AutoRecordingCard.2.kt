package com.brimenix.crm.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels to enable auto-recording, view the steps, or acknowledge the prompt.
 */
internal val lambda1400087037 : @Composable RowScope.() -> Unit = { Text("去开启") }

internal val lambda249798474 : @Composable RowScope.() -> Unit = { Text("查看步骤") }

internal val lambda348985581 : @Composable RowScope.() -> Unit = { Text("知道了") }

/**
 * Heading text with no RowScope receiver.
 */
internal val lambda779830342 : @Composable () -> Unit = { Text("开启自动录音") }
