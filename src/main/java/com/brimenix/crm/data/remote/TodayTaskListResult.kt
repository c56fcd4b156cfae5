/*
 * Either every fetched task plus the server's count, or a message explaining the failure.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.TodayTask

sealed interface TodayTaskListResult {
    /** total 为服务端返回的总条数。 */
    data class Success(val items: List<TodayTask>, val total: Int) : TodayTaskListResult
    data class Failure(val message: String) : TodayTaskListResult
}
