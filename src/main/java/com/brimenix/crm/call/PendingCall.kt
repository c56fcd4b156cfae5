/*
 * Pairs a phone number and clue id with a call start time in milliseconds.
 */
package com.brimenix.crm.call

data class PendingCall(
    val number: String,
    val clueId: String,
    val startMs: Long
)
