/*
 * Login session fields, with role checks that compare roleTypeName against fixed role names.
 */
package com.brimenix.crm.data

data class Session(
    val token: String,
    val userId: String,
    val userName: String,
    val realName: String,
    val roleTypeName: String = "",
) {
    val isChannelRole: Boolean get() = roleTypeName == "渠道主管" || roleTypeName == "渠道业务"
    val canEditClues: Boolean get() = roleTypeName == "C端业务"
}
