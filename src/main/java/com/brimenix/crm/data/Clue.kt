/*
 * Immutable record of one clue, held entirely as strings; the later fields default to empty so
 * callers can omit them, and two computed properties derive a display name and a minute-level
 * display time.
 */
package com.brimenix.crm.data

data class Clue(
    val id: String,
    val studentName: String,
    val contact: String,
    val mobile: String,
    val statusName: String,
    val intentionName: String,
    val custorName: String,
    val projectName: String,
    val cityName: String,
    val userName: String,
    val createdTime: String,
    val provinceName: String = "",
    val alternateMobile: String = "",
    val wxCode: String = "",
    val remark: String = "",
    val provideUserName: String = "",
    val createdByName: String = "",
    val successProjectName: String = "",
    val intentionId: String = "",
    val statusId: String = "",
    val successProject: String = "",
    val provinceId: String = "",
    val cityId: String = "",
    val custorId: String = "",
) {
    /** 联系人展示名，优先用 contact，fallback studentName，再 fallback mobile */
    val displayName: String get() = when {
        // A whitespace-only contact such as "  " counts as blank and falls through to studentName.
        contact.isNotBlank() -> contact
        // When both names are blank, mobile is returned even if it is blank too.
        studentName.isNotBlank() -> studentName
        else -> mobile
    }

    /** 格式化后的创建时间，截到分钟 */
    val displayTime: String get() = createdTime.replace('T', ' ').take(16)
}
