/*
 * Follow-up list outcome: an error message, or items alongside a separate total count.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.FollowUp

sealed interface FollowUpResult {
    data class Failure(val message: String) : FollowUpResult
    data class Success(val items: List<FollowUp>, val total: Int) : FollowUpResult
}
