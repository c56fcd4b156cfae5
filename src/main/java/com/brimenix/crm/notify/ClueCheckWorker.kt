/*
 * Runs one clue check, then queues the next 30-second chain run while a session exists, so every
 * run (periodic, chained or immediate) keeps the chain going.
 */
package com.brimenix.crm.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.brimenix.crm.data.Prefs

/** WorkManager 后台任务：执行一次新线索检测。 */
class ClueCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        ClueWatcher.check(ctx)
        // 单次任务执行后立即排下一次 30 秒后的执行 —— 模拟持续轮询。
        if (Prefs.getSession(ctx) != null) {
            CluePolling.scheduleNext(ctx)
        }
        return Result.success()
    }
}
