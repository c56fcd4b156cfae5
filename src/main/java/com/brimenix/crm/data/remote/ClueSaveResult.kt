package com.brimenix.crm.data.remote

/**
 * Outcome of one write call. Failure carries the message text.
 */
sealed interface ClueSaveResult {
    data object Success : ClueSaveResult
    data class Failure(val message: String) : ClueSaveResult
}
