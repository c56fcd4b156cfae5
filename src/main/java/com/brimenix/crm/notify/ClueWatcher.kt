/*
 * Counts newly seen leads from a remote recent-lead list, records status in Prefs, optionally
 * posts a notification, and then runs the message check. check applies a 10-second throttle
 * through a compare-and-set on a timestamp, then calls checkClues. checkClues runs under a mutex,
 * loads the list, and diffs its ids against the id set saved in Prefs, updating the pending count,
 * the detail text and the last-check status. The first successful run instead stores a baseline,
 * and counts only leads created at most 30 minutes before the baseline time.
 */
package com.brimenix.crm.notify

import android.content.Context
import android.os.SystemClock
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.data.remote.ClueListResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 统计新线索条数，并推送通知。
 *
 * 两层保护：
 * 1. [mutex] 让同一时刻只有一个线索检查在跑，不会交错写同一份 SharedPreferences。
 * 2. [lastCheckAt] 在 [MIN_CHECK_INTERVAL_MS] 内合并重复触发，避免短时间内重复打接口。
 *
 * 去重口径：
 * - 「新线索」= 本次拉取的 id 集合 − [Prefs.seenClueIds]（上次见过的 id 集合）。
 * - 首次检查时回填基线（[Prefs.seenClueIds] = 当前集合），只把创建时间不早于
 *   基线时刻前 30 分钟的线索计为新线索。
 */
object ClueWatcher {

    /**
     * Ten seconds, measured on elapsedRealtime, so wall-clock changes do not shift the throttle
     * window.
     */
    private const val MIN_CHECK_INTERVAL_MS = 10_000L
    private val mutex = Mutex()
    /**
     * Start time of the last accepted check, in elapsedRealtime milliseconds.
     */
    private val lastCheckAt = AtomicLong(0L)

    /**
     * 带 [MIN_CHECK_INTERVAL_MS] 节流的检查入口：先检查线索，再同步消息数。
     */
    suspend fun check(context: Context, notify: Boolean = true): ClueCheckOutcome {
        val now = SystemClock.elapsedRealtime()
        val last = lastCheckAt.get()
        // Example: last is 5000 and now is 12000, so 7000 < 10000 and the call returns a throttled
        // outcome without touching the API or Prefs.
        if (now - last < MIN_CHECK_INTERVAL_MS) {
            return ClueCheckOutcome(0, 0, "刚刚检查过")
        }
        // When several callers read the same last value, only one wins the CAS; the others get the
        // same throttled result. Because the slot is claimed before the work starts, the interval
        // is measured from the start of a check.
        if (!lastCheckAt.compareAndSet(last, now)) {
            return ClueCheckOutcome(0, 0, "刚刚检查过")
        }
        // 线索数处理
        val clueOutcome = checkClues(context, notify)

        // 消息数处理
        try {
            // Runs after the lead check whatever its outcome. Any throwable is swallowed, so the
            // lead outcome is always what gets returned.
            MessageWatcher.check(context, notify)
        } catch (_: Throwable) {
            // 消息检查失败不影响线索流程
        }

        return clueOutcome
    }

    /**
     * 真正的“线索统计”+“角标同步”。
     *
     * 未登录（[Prefs.getSession] 返回 null）时只记录状态并返回。
     */
    private suspend fun checkClues(context: Context, notify: Boolean = true): ClueCheckOutcome {
        // The lock is held across the network call, so a concurrent caller waits instead of
        // interleaving its Prefs writes.
        return mutex.withLock {
            val app = context.applicationContext
            // Time of day only, used as the prefix of the saved status text.
            val now = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            val session = Prefs.getSession(app)
            if (session == null) {
                Prefs.saveLastClueCheck(app, "$now 未登录")
                return@withLock ClueCheckOutcome(0, 0, "未登录")
            }
            when (val result = ClueApi.loadRecent(session, app)) {
                is ClueListResult.Success -> {
                    val items = result.items

                    // 本轮拉取到的线索 id 全集
                    val ids = items.mapNotNull { it.id.takeIf { id -> id.isNotBlank() } }.toSet()
                    // 上次见过的 id 集合
                    val seenIds = Prefs.seenClueIds(app)

                    when {
                        // 首次检查：回填基线，只把登录后新增的线索计为新线索。
                        !Prefs.isClueBaselineReady(app) -> {
                            // The ids are saved and the baseline marked ready before
                            // clueBaselineAt is read, so the cutoff below comes from this
                            // baseline.
                            Prefs.saveSeenClueIds(app, ids)
                            Prefs.markClueBaselineReady(app)
                            // 按创建时间 ≥（基线时刻 − 30 分钟）判定登录后新增
                            val baselineAt = Prefs.clueBaselineAt(app)
                            // 1_800_000 ms is 30 minutes. Example: with the baseline at 10:00 the
                            // cutoff is 09:30, so a lead created at 09:45 counts and one created
                            // at 09:00 does not. Unparseable times become 0 and never reach a
                            // positive cutoff.
                            val cutoff = baselineAt - 1_800_000L
                            val loginNew = if (cutoff > 0L) {
                                items.filter { createdMillis(it.createdTime) >= cutoff }
                            } else {
                                emptyList()
                            }
                            if (loginNew.isNotEmpty()) {
                                // The returned value is the accumulated pending total, which the
                                // notification shows instead of this round's count.
                                val pendingCount = Prefs.addPendingNewClues(app, loginNew.size)
                                val detail = describe(loginNew)
                                Prefs.saveNewClueDetail(app, detail)
                                if (notify) NewClueNotifier.show(app, pendingCount, detail)
                                Prefs.saveLastClueCheck(
                                     app, "$now 建立基线，发现 ${loginNew.size} 条登录后新增（共 ${result.total} 条）"
                                )
                                ClueCheckOutcome(result.total, loginNew.size, "发现 ${loginNew.size} 条新线索")
                            } else {
                                Prefs.saveLastClueCheck(app, "$now 建立基线，共 ${result.total} 条")
                                ClueCheckOutcome(result.total, 0, "已建立基线")
                            }
                        }
                        // 本轮 id 集合 − 已见 id 集合 = 新增 id 集合
                        else -> {
                            // Example: seen {a, b} and fetched {b, c} give newIds {c}. The saved
                            // set is replaced by {b, c}, so if a reappears later it counts as new
                            // again.
                            val newIds = ids - seenIds
                            Prefs.saveSeenClueIds(app, ids)
                            // 有新增时累加待读数，否则取当前待读数
                            val pendingCount = if (newIds.isNotEmpty()) {
                                Prefs.addPendingNewClues(app, newIds.size)
                            } else {
                                Prefs.pendingNewClues(app)
                            }
                            // 如果有新线索，显示详情
                            if (newIds.isNotEmpty()) {
                                val detail = describe(items.filter { it.id in newIds })
                                Prefs.saveNewClueDetail(app, detail)
                                // 仅在 notify 为 true 时推送通知
                                if (notify) NewClueNotifier.show(app, pendingCount, detail)
                            }

                            // 记录本次检查结果
                            val msg = if (newIds.isEmpty()) "无新线索" else "发现 ${newIds.size} 条新线索"
                            Prefs.saveLastClueCheck(app, "$now $msg（共 ${result.total} 条）")
                            ClueCheckOutcome(result.total, newIds.size, msg)
                        }
                    } // when结束
                }
                is ClueListResult.Failure -> {
                    // A failure leaves the seen ids and the baseline untouched, so the next
                    // success diffs against the older set.
                    Prefs.saveLastClueCheck(app, "$now 检查失败：${result.message}")
                    ClueCheckOutcome(0, 0, "检查失败：${result.message}")
                }
            }
        } // mutex.withLock{} 结束
    }

    /**
     * 把 createdTime 解析成毫秒，用于与 [Prefs.clueBaselineAt] 比较。
     * 解析不出返回 0。
     */
    private fun createdMillis(raw: String): Long {
        if (raw.isBlank()) return 0L
        return try {
            // Drops any fractional seconds and turns a T separator into a space to fit the
            // pattern. The result is parsed in the default time zone.
            val norm = raw.substringBefore('.').replace('T', ' ')
            // A null parse result or a thrown exception both yield 0.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(norm)?.time ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    /** 列出前 3 条线索的简要信息（名称 + 附加信息），多于 3 条时附总数。 */
    private fun describe(items: List<Clue>): String {
        if (items.isEmpty()) return ""
        val head = items.take(3).joinToString("；") { clue ->
            val name = clue.studentName.ifBlank { clue.contact }.ifBlank { "新客户" }
            val extra = listOf(clue.custorName, clue.intentionName)
                .filter { it.isNotBlank() }
                .joinToString("·")
            if (extra.isBlank()) name else "$name（$extra）"
        }
        // Example: with 5 items, the first three are joined and the total of 5 is appended.
        return if (items.size > 3) "$head 等 ${items.size} 条" else head
    }
}
