/*
 * Carries one clue message with its customer, project, read state and type label.
 */
package com.brimenix.crm.data

data class ClueMessage(
    val id: String,
    val msgType: String,
    val msgTypeName: String,
    val studentName: String,
    val mobile: String,
    val projectName: String,
    val content: String,
    val isRead: Boolean,
    val createdTime: String
) {
    /**
     * Uses the student name, then the mobile number, then a fixed unknown-customer placeholder
     * when both are blank.
     */
    val displayName: String
        get() = studentName.ifBlank { mobile.ifBlank { "未知客户" } }
}
