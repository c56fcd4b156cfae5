/*
 * Result of loading one clue: the clue, or a failure message.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.Clue

sealed interface ClueInfoResult {
    data class Success(val clue: Clue) : ClueInfoResult
    data class Failure(val message: String) : ClueInfoResult
}
