/*
 * Merges call recordings from a system scanner and a file-system scanner, both configured by one
 * device profile, into a single newest-first list with duplicates removed.
 */
package com.brimenix.crm.record

import android.content.Context
import com.brimenix.crm.record.source.DeviceProfiles
import com.brimenix.crm.record.source.FileSystemRecordingScanner
import com.brimenix.crm.record.source.SystemRecordingScanner
import kotlin.math.abs

/**
 * 通话录音统一入口。合并「系统录音」+「文件扫描」。
 *
 * 同一通电话在两个源都可能出现——按文件名或「同 号码 + 差 5 分钟内」去重，避免重复。
 */
object RecordingRepository {

    suspend fun list(context: Context): List<RecordingInfo> {
        // 按设备指纹选出扫描配置，再分别扫描两个源
        val profile = DeviceProfiles.resolve(context)
        val sys  = SystemRecordingScanner(context, profile).scan()
        val file = FileSystemRecordingScanner(profile).scan()
        // File results come before system results, so the stable sort puts the file entry first
        // when start times tie, and dedupe then keeps it.
        return (file + sys).sortedByDescending { it.startedAt }.dedupe()
    }

    private fun List<RecordingInfo>.dedupe(): List<RecordingInfo> {
        val out = mutableListOf<RecordingInfo>()
        for (r in this) {
            // Each record is checked against every kept one, so the newer of any duplicate pair
            // survives.
            val dup = out.any { prev ->
                when {
                    // Two non-blank file names decide alone: different names are never merged,
                    // even for the same number and time. Otherwise records 4:59 apart merge, but
                    // exactly 5:00 (300000 ms) does not, because the test is strict.
                    prev.fileName.isNotBlank() && r.fileName.isNotBlank() ->
                        prev.fileName.equals(r.fileName, ignoreCase = true)
                    else ->
                        prev.number == r.number && abs(prev.startedAt - r.startedAt) < MERGE_WINDOW_MS
                }
            }
            if (!dup) out += r
        }
        return out
    }

    /** 同号码两条记录「5 分钟内」视为同一通 */
    private const val MERGE_WINDOW_MS = 5 * 60_000L
}
