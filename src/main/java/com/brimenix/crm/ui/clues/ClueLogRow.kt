/*
 * Renders one clue log entry as a full-width rounded card. A header row shows the time, or a fixed
 * placeholder when the time is blank, with the intention name on the right. The content follows,
 * then a footer of metadata. Optional pieces and their 4dp spacers appear only when their text is
 * non-blank, so missing fields leave no gaps.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.ClueLog

@Composable
fun ClueLogRow(log: ClueLog) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row {
                Text(
                    log.displayTime.ifBlank { "未知时间" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The weighted spacer takes all leftover row width and pushes the intention name
                // to the right edge. When there is no intention name, the time stays alone on the
                // left.
                Spacer(Modifier.weight(1f))
                if (log.intentionName.isNotBlank()) {
                    Text(
                        log.intentionName,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The spacer is inside the condition, so blank content adds no extra 4dp gap under the
            // header.
            if (log.content.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(log.content, style = MaterialTheme.typography.bodyMedium)
            }
            // Footer line: only the non-blank status, follow-up date and editor are shown
            val meta = buildList {
                if (log.statusName.isNotBlank()) add("状态：" + log.statusName)
                if (log.followDate.isNotBlank()) add("下次回访：" + log.followDate)
                if (log.updatedByName.isNotBlank()) add("by " + log.updatedByName)
            }
            // For example, if the status and editor are set but the follow-up date is blank, two
            // parts are joined with " · ". If all three are blank, neither the spacer nor the text
            // is drawn.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    meta.joinToString(" · "),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
