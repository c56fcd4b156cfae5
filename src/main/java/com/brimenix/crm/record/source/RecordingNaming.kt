package com.brimenix.crm.record.source

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 解析系统录音文件名，例如：
 * 小米「张三(13800138000)_20240115103045.mp3」、vivo「13800138000_20240115103045.m4a」、
 * 三星「通话录音 张三_240115_103045.m4a」。
 */
object RecordingNaming {
    // 四位年份，各段之间可带分隔符
    private val fullTime = Regex("""(20\d{2})[-_.]?(\d{2})[-_.]?(\d{2})[ _-]?(\d{2})[-_:.]?(\d{2})[-_:.]?(\d{2})""")
    // 两位年份：yyMMdd_HHmmss
    private val shortTime = Regex("""(?<!\d)(\d{6})_(\d{6})(?!\d)""")
    private val phone = Regex("""\+?\d{5,}""")

    /** 去掉扩展名和时间，剩下的名称或号码；都没有时用文件名。 */
    fun displayTitle(fileName: String): String {
        val base = fileName.substringBeforeLast('.')
        val rest = timeMatch(base)?.let { base.removeRange(it.range) } ?: base
        return rest.trim(' ', '_', '-', '@').ifBlank { base }
    }

    /** 文件名里的通话开始时间；解析不出时用 [fallbackMillis]。 */
    fun startedAt(fileName: String, fallbackMillis: Long): Long {
        val m = timeMatch(fileName.substringBeforeLast('.')) ?: return fallbackMillis
        val digits = m.groupValues.drop(1).joinToString("")
        val pattern = if (digits.length == 14) "yyyyMMddHHmmss" else "yyMMddHHmmss"
        return runCatching {
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(digits)?.time
        }.getOrNull() ?: fallbackMillis
    }

    /** 文件名里的对方号码（时间以外的第一段 5 位以上数字）；没有时返回空串。 */
    fun number(fileName: String): String {
        val base = fileName.substringBeforeLast('.')
        val rest = timeMatch(base)?.let { base.removeRange(it.range) } ?: base
        return phone.find(rest)?.value.orEmpty()
    }

    private fun timeMatch(base: String): MatchResult? =
        fullTime.findAll(base).lastOrNull() ?: shortTime.findAll(base).lastOrNull()
}
