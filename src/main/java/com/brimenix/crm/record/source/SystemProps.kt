package com.brimenix.crm.record.source

/** 读取系统属性（android.os.SystemProperties 是隐藏 API，只能反射）。 */
object SystemProps {
    /** 属性不存在、为空或读取失败时返回 null。 */
    fun get(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
