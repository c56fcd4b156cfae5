/*
 * Shows recordings in one of three states: a centered spinner, an empty placeholder, or a lazily
 * built column of rows. It holds no state of its own; the caller supplies the playing path and the
 * onToggle callback, which each row calls with its own recording.
 */
package com.brimenix.crm.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimenix.crm.record.RecordingInfo

@Composable
fun RecordingsList(
    items: List<RecordingInfo>,
    loading: Boolean,
    playingPath: String?,
    onToggle: (RecordingInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Branch order matters: the spinner appears only while loading with nothing to show, so a
    // reload keeps the existing rows visible.
    when {
        loading && items.isEmpty() -> Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Reached only when not loading and the list is empty.
        items.isEmpty() -> EmptyRecordings(modifier)
        else -> LazyColumn(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are recording paths, so row identity follows the path. Duplicate paths would
            // give duplicate keys, which LazyColumn does not allow.
            items(items, key = { it.path }) { info ->
                RecordingRow(info, playing = playingPath == info.path, onToggle = { onToggle(info) })
            }
        }
    }
}
