/*
 * Drives WorkManager clue checks under three unique names: a 15-minute periodic job, a 30-second
 * self-renewing one-time chain, and an immediate one-off. All three run ClueCheckWorker, which
 * calls scheduleNext while logged in, so any of them restarts the chain.
 */
package com.brimenix.crm.notify

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * 负责启停新线索的 WorkManager 后台轮询：
 * 每 15 分钟一个的 PeriodicWorkRequest 兜底，加上 30 秒一次的一次性链式接力。
 */
object CluePolling {
    private const val PERIODIC_NAME = "new_clue_check"
    private const val ONE_TIME_NAME = "new_clue_check_now"
    private const val CHAIN_NAME = "new_clue_check_chain"

    // WorkManager 的最小周期就是 15 分钟，没法做到 30 秒。
    // 这里用"一次性任务自排程"的方式模拟 30 秒间隔：
    //   - 每次 Worker 跑完立即排一次新的一次性任务，30 秒之后再跑一次
    //   - 一并加上 15 分钟兜底任务，避免链路断裂后完全停跑。
    private const val CHAIN_DELAY_SECONDS = 30L

    /** 启动 15 分钟周期任务，并排上第一次链式接力任务。 */
    fun start(context: Context) {
        val appCtx = context.applicationContext
        // 兜底周期任务（15 分钟）：即使链式接力中断，也至少保证一次/15 分钟。
        val request = PeriodicWorkRequest.Builder(ClueCheckWorker::class.java, 15, TimeUnit.MINUTES).build()
        // UPDATE keeps an already enqueued periodic job instead of adding another, so calling
        // start on every boot or login does not pile up duplicates.
        WorkManager.getInstance(appCtx).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        scheduleNext(appCtx)
    }

    /**
     * 链式接力：排一次 30 秒后执行的一次性任务，替换尚未执行的上一次。
     */
    fun scheduleNext(context: Context) {
        val oneTime = OneTimeWorkRequest.Builder(ClueCheckWorker::class.java)
            .setInitialDelay(CHAIN_DELAY_SECONDS, TimeUnit.SECONDS)
            .build()
        val appCtx = context.applicationContext
        // REPLACE cancels any chain request still waiting, so at most one is pending. For example,
        // a periodic run 10 seconds into the wait resets the next chain run to 30 seconds from
        // that moment.
        WorkManager.getInstance(appCtx).enqueueUniqueWork(
            CHAIN_NAME,
            ExistingWorkPolicy.REPLACE,
            oneTime
        )
    }

    /**
     * 立即检测：排一次无延迟的一次性任务。
     */
    fun checkNow(context: Context) {
        val appCtx = context.applicationContext
        // Uses its own name, so it never cancels the pending chain run. Its worker still calls
        // scheduleNext, which restarts the 30-second wait.
        WorkManager.getInstance(appCtx).enqueueUniqueWork(
            ONE_TIME_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ClueCheckWorker::class.java).build()
        )
    }
}
