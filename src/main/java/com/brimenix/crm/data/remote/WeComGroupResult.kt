/*
 * Carries either the parsed groups with an optional notice, or a failure message.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.WeComGroup

sealed interface WeComGroupResult {
    data class Success(val items: List<WeComGroup>, val notice: String?) : WeComGroupResult
    data class Failure(val message: String) : WeComGroupResult
}
