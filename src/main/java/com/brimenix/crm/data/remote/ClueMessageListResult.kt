/*
 * Clue message list outcome: an error message, or items alongside a separate total count.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.ClueMessage

sealed interface ClueMessageListResult {
    data class Failure(val message: String) : ClueMessageListResult
    data class Success(val items: List<ClueMessage>, val total: Int) : ClueMessageListResult
}
