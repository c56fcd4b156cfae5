/*
 * Draws one local recording as a rounded card row: a one-line title, a metadata line beneath it,
 * and a play/stop button on the right. The row keeps no playback state. The caller says through
 * `playing` whether this recording is playing and receives taps through onToggle. The icon and its
 * content description change only when the caller changes `playing`.
 */
package com.brimenix.crm.ui.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.record.RecordingInfo
import com.brimenix.crm.record.source.RecordingNaming
import com.brimenix.crm.util.Format

/** 一条本机录音：标题取自文件名，下方时间 · 时长 · 来源，右侧播放/停止。 */
@Composable
fun RecordingRow(info: RecordingInfo, playing: Boolean, onToggle: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the button leaves, so a long title is
            // ellipsized instead of pushing the button off the row.
            Column(Modifier.weight(1f)) {
                // Falls back in three steps: the display title from the file name; if that is
                // blank, the phone number; if that is also blank, the fixed unknown-number label.
                // For example, a blank title with number 13800000001 shows the number.
                Text(
                    RecordingNaming.displayTitle(info.fileName).ifBlank { info.number.ifBlank { "未知号码" } },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // Joins start time, duration and source with " · ". Unlike the title, this line
                // has no fallback, so an empty part still leaves its separators.
                Text(
                    "${Format.dateTime(info.startedAt)} · ${Format.duration(info.durationMs)} · ${info.source}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            FilledIconButton(onClick = onToggle) {
                // The content description follows `playing`, so screen readers announce the action
                // a tap will take rather than the current state.
                Icon(
                    if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                    contentDescription = if (playing) "停止" else "播放",
                )
            }
        }
    }
}
