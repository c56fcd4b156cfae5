/*
 * Either the loaded ChannelStaff items or a message explaining why loading failed.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.ChannelStaff

sealed interface StaffListResult {
    data class Success(val items: List<ChannelStaff>) : StaffListResult
    data class Failure(val message: String) : StaffListResult
}
