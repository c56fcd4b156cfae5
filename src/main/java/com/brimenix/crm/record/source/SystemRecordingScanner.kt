package com.brimenix.crm.record.source

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import com.brimenix.crm.record.RecordingInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从系统媒体库（MediaStore.Audio）读取配置目录下的录音。 */
class SystemRecordingScanner(
    private val context: Context,
    private val profile: RecordingSourceProfile,
) {
    suspend fun scan(): List<RecordingInfo> = withContext(Dispatchers.IO) {
        val dirs = profile.directories.map { it.trim('/').lowercase() + "/" }
        // Q 起用相对路径，之前只有绝对路径
        val pathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.MediaColumns.RELATIVE_PATH
        } else {
            @Suppress("DEPRECATION") MediaStore.MediaColumns.DATA
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            pathColumn,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.DURATION,
        )
        val out = mutableListOf<RecordingInfo>()
        // 没有权限或没有媒体库时返回空列表
        runCatching {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1).orEmpty()
                    val raw = c.getString(2).orEmpty()
                    // 取所在目录（以 / 结尾）与配置目录比对
                    val folder = (if (pathColumn == MediaStore.MediaColumns.RELATIVE_PATH) raw else raw.substringBeforeLast('/') + "/").lowercase()
                    if (!profile.isAudioFile(name) || dirs.none { folder == it || folder.endsWith("/$it") }) continue
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                    out += RecordingInfo(
                        playbackUri = uri.toString(),
                        source = "系统录音",
                        number = RecordingNaming.number(name),
                        startedAt = RecordingNaming.startedAt(name, c.getLong(3) * 1000),
                        durationMs = c.getLong(4),
                        fileName = name,
                    )
                }
            }
        }
        out
    }
}
