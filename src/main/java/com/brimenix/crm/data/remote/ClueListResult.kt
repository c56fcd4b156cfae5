/*
 * Result of a clue list load: the items and a total count, or a message.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.Clue

/** 线索列表拉取结果。*/
sealed interface ClueListResult {
    data class Success(val items: List<Clue>, val total: Int) : ClueListResult
    data class Failure(val message: String) : ClueListResult
}
