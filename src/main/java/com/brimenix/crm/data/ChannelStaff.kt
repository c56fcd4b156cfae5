/*
 * Immutable record of one staff member, with role, leave flag and leave time.
 */
package com.brimenix.crm.data

data class ChannelStaff(
    val id: String,
    val realName: String,
    val userName: String,
    val mobile: String,
    val roleName: String,
    val isLeave: Boolean,
    val leaveTime: String
)
