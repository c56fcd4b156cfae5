/*
 * Holds one call record and derives display text from its raw fields; the recording, transcript,
 * intention and status fields default to empty strings.
 */
package com.brimenix.crm.data

data class CallRecord(
    val id: String,
    val clueId: String,
    val clueName: String,
    val mobile: String,
    val callTime: String,
    val direction: String,
    val durationSeconds: Int,
    val callResult: String,
    val remark: String,
    val intentionScore: Int?,
    val aiSummary: String,
    val analysisStatus: String,
    val userName: String,
    // 录音/转写
    val recordingUrl: String = "",
    val recordingFileName: String = "",
    val transcript: String = "",
    val intentionId: String = "",
    val intentionName: String = "",
    val intentionColor: String = "",
    val statusId: String = "",
    val statusName: String = "",
    val followDate: String = "",
    val txtContent: String = "",
    val successProject: String = ""
) {
    /** 线索名取「 - 」之前的部分，为空时用完整线索名 */
    val displayName: String get() = clueName.substringBefore(" - ").ifBlank { clueName }
    /**
     * A time written as yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm by replacing T with a space
     * and keeping the first 16 characters; shorter strings are kept whole.
     */
    val displayTime: String get() = callTime.replace('T', ' ').take(16)
    /** 精确到秒 */
    val displayFullTime: String get() = callTime.replace('T', ' ').take(19)
    /**
     * A recording counts as present only when its URL contains non-whitespace text.
     */
    val hasRecording: Boolean get() = recordingUrl.isNotBlank()
    /**
     * A non-blank remark takes precedence over the AI summary.
     */
    val summary: String get() = remark.ifBlank { aiSummary }
    /** 时长文本，如「42 秒」 */
    val durationText: String get() = if (durationSeconds > 0) "$durationSeconds 秒" else ""
    /** 意向名；为空时用「意向 分数」 */
    val scoreText: String get() = if (intentionName.isNotBlank()) intentionName else if (intentionScore != null) "意向 $intentionScore" else ""
}
