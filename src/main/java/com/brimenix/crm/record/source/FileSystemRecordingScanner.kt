/*
 * Scans the profile's directories on the IO dispatcher and turns each audio file found into a
 * RecordingInfo. Only the direct children of each folder are listed. The number and start time
 * come from RecordingNaming, with lastModified passed as the fallback. Duration is read only for
 * the most recently modified files.
 */
package com.brimenix.crm.record.source

import android.media.MediaMetadataRetriever
import android.os.Environment
import com.brimenix.crm.record.RecordingInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 按配置目录从外部存储扫描录音文件。 */
class FileSystemRecordingScanner(private val profile: RecordingSourceProfile) {
    suspend fun scan(): List<RecordingInfo> = withContext(Dispatchers.IO) {
        // If there is no external storage root, the scan returns an empty list.
        val storage = Environment.getExternalStorageDirectory() ?: return@withContext emptyList()
        // Slashes are trimmed so entries like "Recordings/Call" and "/Recordings/Call/" map to the
        // same File, which distinct then collapses.
        val folders = profile.directories
            .map { File(storage, it.trim('/')) }
            .distinct()
        // Deduplicating by path keeps a file reached through two folders from appearing twice.
        val files = folders.flatMap(::listAudioFiles)
            .distinctBy { it.absolutePath }
        // With 120 files, the 50 newest get real durations and the other 70 miss the map and fall
        // back to 0.
        val durations = files
            .sortedByDescending(File::lastModified)
            .take(MAX_DURATION_SCAN)
            .associate { file -> file.absolutePath to durationMs(file) }
        // Output order follows folder order and then listing order, not modification time.
        files.map { file ->
            RecordingInfo(
                playbackUri = file.absolutePath,
                source = "系统录音",
                number = RecordingNaming.number(file.name),
                startedAt = RecordingNaming.startedAt(file.name, file.lastModified()),
                durationMs = durations[file.absolutePath] ?: 0L,
                fileName = file.name,
            )
        }
    }

    /**
     * A missing folder, a null listing or a thrown exception all produce an empty list, so one bad
     * folder does not stop the scan.
     */
    private fun listAudioFiles(dir: File): List<File> = runCatching {
        dir.listFiles()?.filter { it.isFile && profile.isAudioFile(it.name) } ?: emptyList()
    }.getOrDefault(emptyList())

    /**
     * Any failure yields 0. The finally block releases the retriever even on error and ignores any
     * failure from the release itself.
     */
    private fun durationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    private companion object {
        // 时长读取成本高，只读取最近修改的一批文件；其余条目时长记为 0。
        const val MAX_DURATION_SCAN = 50
    }
}
