/*
 * Source device profile read and written by the Prefs source config methods.
 */
package com.brimenix.crm.data

data class SourceConfig(
    val profileId: String,
    val brand: String,
    val model: String,
    val directories: List<String>,
    val version: Int,
)
