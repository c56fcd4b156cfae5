/*
 * Result of a clue log load: the log items, or a failure message.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.ClueLog

/** 线索日志列表拉取结果。 */
sealed interface ClueLogListResult {
    data class Success(val items: List<ClueLog>) : ClueLogListResult
    data class Failure(val message: String) : ClueLogListResult
}
