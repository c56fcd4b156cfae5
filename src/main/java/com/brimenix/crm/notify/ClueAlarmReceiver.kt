/*
 * Each alarm firing keeps the chain alive by arming the next alarm before starting the watch
 * service. With no session, it cancels the pending alarm instead, so the chain stops after logout.
 */
package com.brimenix.crm.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brimenix.crm.data.Prefs

/**
 * 30 秒新线索轮询的 AlarmManager 闹钟接收器。
 *
 * 每次闹钟到时：
 *   1. 未登录 → 取消闹钟并返回
 *   2. 重新注册下一次闹钟
 *   3. 启动 ClueWatchService
 */
class ClueAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        if (Prefs.getSession(appCtx) == null) {
            ClueAlarmScheduler.cancel(appCtx)
            return
        }

        // 1. 重新武装闹钟
        ClueAlarmScheduler.schedule(appCtx)

        // 2. 启动监听服务
        ClueWatchService.start(appCtx)
    }
}
