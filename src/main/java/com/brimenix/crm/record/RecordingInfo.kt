package com.brimenix.crm.record

/** 一条录音信息 */
data class RecordingInfo(
    /** 用于播放的 uri */
    val playbackUri: String,
    val source: String,
    val number: String,
    val startedAt: Long,
    val durationMs: Long,
    val fileName: String = "",
) {
    /** 与 playbackUri 相同 */
    val path: String get() = playbackUri
}
