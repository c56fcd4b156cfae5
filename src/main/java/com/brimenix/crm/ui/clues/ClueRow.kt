/*
 * Draws one clue as a rounded card in a list: three text lines on the left and a dial button on
 * the right, both passing the whole Clue to the caller. Only non-blank fields are joined into the
 * lower two lines.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.Clue

/** 线索列表行：姓名、手机号、状态/意向，右侧拨号。 */
@Composable
fun ClueRow(clue: Clue, onTap: (Clue) -> Unit, onDial: (Clue) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onTap(clue) },
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The text column takes weight 1f, so the dial button keeps its size at the right edge.
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // studentName falls back to displayName, then to a fixed label: studentName ""
                // with displayName "Li" shows "Li".
                Text(
                    clue.studentName.ifBlank { clue.displayName }.ifBlank { "未命名学生" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With cityName blank, mobile "M" and projectName "P" give "M · P"; the result is
                // cut to one line.
                Text(
                    listOf(clue.mobile, clue.cityName, clue.projectName).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // There is no maxLines here, so status, intention and time may wrap onto more
                // lines.
                Text(
                    listOf(clue.statusName, clue.intentionName, clue.displayTime).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // 无手机号时不可拨打
            IconButton(onClick = { onDial(clue) }, enabled = clue.mobile.isNotBlank()) {
                Icon(Icons.Rounded.Call, contentDescription = "拨打")
            }
        }
    }
}
