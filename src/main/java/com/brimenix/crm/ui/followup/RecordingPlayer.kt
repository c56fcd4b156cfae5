/*
 * Shows a call recording's name beside one button that streams the recording through MediaPlayer.
 * Three remembered states work together: player holds the live MediaPlayer, isLoading covers the
 * gap between prepareAsync and the prepared callback, and isPlaying is set once audio starts. A
 * tap while either flag is set stops playback; otherwise it builds a URL, creates a player and
 * starts preparing it. Completion, playback errors, setup exceptions and leaving composition each
 * release the player.
 */
package com.brimenix.crm.ui.followup

import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimenix.crm.data.CallRecord

@Composable
fun RecordingPlayer(record: CallRecord) {
    val context = LocalContext.current
    // Kept across recompositions so that stop() and the dispose handler can release the player
    // that is currently streaming; null when idle.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }

    // Keyed on Unit, so the effect runs once per entry into composition; on disposal it frees any
    // player still held when the row leaves the screen.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { player.value?.release() }
            player.value = null
        }
    }

    // Stops and releases the current player and resets the playback state.
    fun stop() {
        // Each call is wrapped separately, so if stop() throws on a player in the wrong state,
        // release() still runs.
        runCatching { player.value?.stop() }
        runCatching { player.value?.release() }
        player.value = null
        isPlaying.value = false
        isLoading.value = false
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank file name falls back to a generic label.
        Text(
            text = record.recordingFileName.ifBlank { "通话录音" },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Loading counts as active, so a second tap during preparation stops the player instead of
        // creating another one.
        FilledIconButton(
            onClick = {
                val active = isPlaying.value || isLoading.value
                if (!active) {
                    // A recordingUrl such as "/rec/1.mp3" does not start with "http", so it gets
                    // the fixed media host prefixed; "https" addresses match and are kept as they
                    // are.
                    val url = if (record.recordingUrl.startsWith("http")) {
                        record.recordingUrl
                    } else {
                        "https://media.example${record.recordingUrl}"
                    }
                    val mediaPlayer = MediaPlayer()
                    isLoading.value = true
                    try {
                        mediaPlayer.setDataSource(url)
                        // prepareAsync returns before the stream is ready, so playback begins
                        // here; this also clears loading and turns the icon to Stop.
                        mediaPlayer.setOnPreparedListener {
                            it.start()
                            isPlaying.value = true
                            isLoading.value = false
                        }
                        mediaPlayer.setOnCompletionListener {
                            stop()
                        }
                        // Returning true marks the error as handled.
                        mediaPlayer.setOnErrorListener { _, _, _ ->
                            stop()
                            Toast.makeText(context, "无法播放该录音", Toast.LENGTH_SHORT).show()
                            true
                        }
                        mediaPlayer.prepareAsync()
                        player.value = mediaPlayer
                    } catch (e: Exception) {
                        // When setDataSource or prepareAsync throws, this new player has not yet
                        // been stored in player, so it is released here directly.
                        runCatching { mediaPlayer.release() }
                        stop()
                        Toast.makeText(context, "无法播放该录音", Toast.LENGTH_SHORT).show()
                    }
                } else stop()
            },
            modifier = Modifier.size(40.dp)
        ) {
            // The icon follows isPlaying only, so the play arrow still shows while the recording
            // is loading.
            Icon(
                imageVector = if (isPlaying.value) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                contentDescription = if (isPlaying.value) "停止播放" else "播放录音"
            )
        }
    }
}
