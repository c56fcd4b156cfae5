/*
 * Draws a 48dp circle in the primary-container colour with one centred character.
 */
package com.brimenix.crm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 圆形头像，显示名字的第一个字；名字为空时显示「?」。 */
@Composable
fun InitialAvatar(name: String) {
    Box(
        Modifier.size(48.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Trimming first skips leading spaces: "  Wang" shows "W", and a name of only spaces trims
        // to empty and shows "?".
        Text(
            name.trim().take(1).ifEmpty { "?" },
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
