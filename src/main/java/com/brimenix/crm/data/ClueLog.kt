/*
 * Holds one clue log record, with its names already resolved to text and a flag for calls.
 */
package com.brimenix.crm.data

data class ClueLog(
    val id: String,
    val clueId: String,
    val intentionName: String,
    val statusName: String,
    val content: String,
    val followDate: String,
    val successProjectName: String,
    val updatedByName: String,
    val createdTime: String,
    val isCall: Boolean
) {
    /**
     * Swaps T for a space and keeps 16 characters, which cuts the seconds off an ISO-style
     * timestamp.
     */
    val displayTime: String
        get() = createdTime.replace('T', ' ').take(16)
}
