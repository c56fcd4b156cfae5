/*
 * Describes one group chat and its members; the count fields are stored on their own rather than
 * computed from the members list.
 */
package com.brimenix.crm.data

data class WeComGroup(
    val chatId: String,
    val groupName: String,
    val ownerName: String,
    val projectNames: String,
    val custorName: String,
    val channelSource: String,
    val memberCount: Int,
    val corpCount: Int,
    val extCount: Int,
    val boundCount: Int,
    val members: List<WeComMember>
)
