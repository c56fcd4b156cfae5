package com.brimenix.crm.record.source

/** 一台设备的录音来源配置：品牌、系统、录音目录与开启步骤。 */
data class RecordingSourceProfile(
    val id: String,
    val brandLabel: String,
    val model: String,
    val romLabel: String,
    val androidVersion: String,
    /** 相对外部存储根目录的录音目录 */
    val directories: List<String>,
    /** 小写扩展名，不带点 */
    val audioExtensions: Set<String>,
    /** 开启系统自动录音的步骤 */
    val enableSteps: String,
    val systemNeedsNoPermission: Boolean,
    val warning: String,
) {
    fun isAudioFile(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in audioExtensions
}
