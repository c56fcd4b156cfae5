/*
 * Represents one follow-up entry linked to a clue, with its names already resolved.
 */
package com.brimenix.crm.data

data class FollowUp(
    val id: String,
    val clueId: String,
    val clueName: String,
    val mobile: String,
    val followDate: String,
    val content: String,
    val intentionName: String,
    val projectName: String,
    val updatedByName: String,
    val createdTime: String
) {
    /**
     * Keeps the text before the first " - ", or all of it if the separator is absent; a blank
     * prefix, as in " - X", falls back to the full clueName.
     */
    val displayName: String
        get() = clueName.substringBefore(" - ").ifBlank { clueName }
}
