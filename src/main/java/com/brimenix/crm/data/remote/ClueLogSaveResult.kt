package com.brimenix.crm.data.remote

/**
 * Outcome of one write call. Failure carries the message text.
 */
sealed interface ClueLogSaveResult {
    data object Success : ClueLogSaveResult
    data class Failure(val message: String) : ClueLogSaveResult
}
