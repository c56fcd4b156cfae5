/*
 * Holds one follow-up task as immutable values, with overdue state stored both as a flag and as a
 * day count.
 */
package com.brimenix.crm.data

/**
 * displayName is recomputed on every read and, being declared in the class body, is left out of
 * equals, hashCode, copy and toString.
 */
data class TodayTask(
    val id: String,
    val clueId: String,
    val studentName: String,
    val contact: String,
    val mobile: String,
    val custorName: String,
    val statusName: String,
    val intentionName: String,
    val followDate: String,
    val txtContent: String,
    val isOverdue: Boolean,
    val overdueDays: Int,
    val taskType: String,
    val taskSource: String,
    val taskDate: String
) {
    // First non-blank of student name, contact and mobile, else a fallback label
    val displayName: String
        get() = studentName.takeIf { it.isNotBlank() }
            ?: contact.takeIf { it.isNotBlank() }
            ?: mobile.takeIf { it.isNotBlank() }
            ?: "未命名客户"
}
