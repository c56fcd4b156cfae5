package com.brimenix.crm.record.source

/** 设备指纹：手机品牌 / 系统版本 */
data class DeviceFingerprint(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val androidVersion: String,
    /** 人话：“MIUI V14”、“HarmonyOS 4.0”、“ColorOS 13”…识别不到厂商时取 Build.DISPLAY，为空则是“Android 系统” */
    val romLabel: String,
) {
    /** 统一小写，方便按品牌匹配 */
    val searchText: String = "$manufacturer $brand $model".lowercase().replace('-', ' ')
}
