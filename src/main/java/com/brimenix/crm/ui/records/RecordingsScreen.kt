/*
 * Shows the device's call recordings in a list and plays one at a time on tap. The screen
 * remembers two linked states, the active MediaPlayer and the path it plays, which toggle and
 * stopPlayback set and clear together. The list reads playingPath to mark the active row. A
 * disposal effect releases any player still held when the screen leaves composition.
 */
package com.brimenix.crm.ui.records

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.record.RecordingInfo
import com.brimenix.crm.ui.components.ScreenHeader

@Composable
fun RecordingsScreen(vm: RecordingsViewModel = viewModel()) {
    val context = LocalContext.current
    val playingPath = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }

    // Keyed on Unit, so the release runs once, when the screen is removed, and sound stops with
    // it.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { player.value?.release() }
            player.value = null
        }
    }

    // Loads the list once on first composition; the header button can reload it later.
    LaunchedEffect(Unit) { vm.refresh() }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            "通话录音",
            "${vm.items.size} 条系统录音 · 仅保存在本机",
            { IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") } },
        )
        RecordingNotice()
        RecordingsList(vm.items, vm.loading, playingPath.value, { info -> toggle(context, playingPath, player, info) }, Modifier.weight(1f))
    }
}

/** Stops the recording if it is the one playing, otherwise plays it in place of the current one. */
private fun toggle(
    context: Context,
    playingPath: MutableState<String?>,
    player: MutableState<MediaPlayer?>,
    info: RecordingInfo,
) {
    // Tapping the row that is already playing only stops it.
    if (playingPath.value == info.path) {
        stopPlayback(player, playingPath)
        return
    }
    // Clears the previous player before a new one is made, so only one is ever held.
    stopPlayback(player, playingPath)
    val created = MediaPlayer()
    try {
        if (info.path.startsWith("content://")) {
            created.setDataSource(context, Uri.parse(info.path))
        } else {
            created.setDataSource(info.path)
        }
        created.prepare()
        created.start()
        // On natural end, releasing and clearing both states returns the row to idle.
        created.setOnCompletionListener {
            it.release()
            player.value = null
            playingPath.value = null
        }
        player.value = created
        playingPath.value = info.path
    } catch (_: Exception) {
        runCatching { created.release() }
        Toast.makeText(context, "无法播放该录音", Toast.LENGTH_SHORT).show()
    }
}

private fun stopPlayback(
    player: MutableState<MediaPlayer?>,
    playingPath: MutableState<String?>,
) {
    // Each call is wrapped on its own, so a failing stop still lets release run.
    runCatching { player.value?.stop() }
    runCatching { player.value?.release() }
    player.value = null
    playingPath.value = null
}
