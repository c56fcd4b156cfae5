package com.brimenix.crm.notify

/** 单次检测结果。 */
data class ClueCheckOutcome(
    val total: Int,
    val added: Int,
    val message: String
)
