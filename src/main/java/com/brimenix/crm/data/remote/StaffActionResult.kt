package com.brimenix.crm.data.remote

/**
 * Outcome of one write call. Failure carries the message text.
 */
sealed interface StaffActionResult {
    data object Success : StaffActionResult
    data class Failure(val message: String) : StaffActionResult
}
