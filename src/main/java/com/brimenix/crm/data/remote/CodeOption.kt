package com.brimenix.crm.data.remote

/** 省、市等下拉选项：编码 + 显示名。 */
data class CodeOption(val code: String, val name: String)
