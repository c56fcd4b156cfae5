package com.brimenix.crm.data.remote

/**
 * Outcome of one write call. Failure carries the message text.
 */
sealed interface CallRecordSaveResult {
    data object Success : CallRecordSaveResult
    data class Failure(val message: String) : CallRecordSaveResult
}
