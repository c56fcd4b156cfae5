package com.brimenix.crm.data.remote

import com.brimenix.crm.data.CallRecord

/**
 * Either the call records with the server's total, or a failure message.
 */
sealed interface CallRecordResult {
    data class Success(val items: List<CallRecord>, val total: Int) : CallRecordResult
    data class Failure(val message: String) : CallRecordResult
}
