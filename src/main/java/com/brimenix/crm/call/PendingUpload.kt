package com.brimenix.crm.call

/** 等待上传的一通通话 */
data class PendingUpload(
    val filePath: String,
    val fileName: String,
    val number: String,
    val clueId: String,
    val startMs: Long,      // 通话开始时间
    val durationMs: Long    // 通话时长
)
