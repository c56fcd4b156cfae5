/*
 * Pairs an id with a name; color and three flags default when omitted.
 */
package com.brimenix.crm.data.remote

data class NamedOption(
    val id: String,
    val name: String,
    val color: String = "",
    val isSuccess: Boolean = false,
    val isPool: Boolean = false,
    val isTrue: Boolean = true,
)
