/*
 * Holds one group member's identity, type, company and binding status as plain text values.
 */
package com.brimenix.crm.data

data class WeComMember(
    val userId: String,
    val name: String,
    val weChatNickname: String,
    val typeName: String,
    val companyName: String,
    val bindStatus: String
)
