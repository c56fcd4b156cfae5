/*
 * Arms a single one-shot alarm 30 seconds ahead that broadcasts to ClueAlarmReceiver, which calls
 * schedule again, so the result is a chain rather than a repeating alarm. The alarm method depends
 * on exact-alarm permission and the manufacturer. schedule and cancel build the same
 * PendingIntent, so cancel removes whatever schedule armed, and a new schedule call replaces the
 * pending alarm.
 */
package com.brimenix.crm.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brimenix.crm.MainActivity
import com.brimenix.crm.data.Prefs

/**
 * 用 [AlarmManager] 驱动的 clue 轮询闹钟。
 *
 * AlarmManager 直接触发广播 [ClueAlarmReceiver]，每次触发后再注册下一次，形成 30 秒闹钟链。
 */
object ClueAlarmScheduler {
    private const val INTERVAL_MS = 30_000L // 30 秒
    private const val REQUEST_CODE = 7101

    /**
     * Below Android 12, exact alarms need no runtime grant, so this returns true; from Android 12
     * it asks AlarmManager, and a missing service counts as no permission.
     */
    fun canScheduleExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) true
        else {
            val am = context.getSystemService(AlarmManager::class.java) ?: return false
            am.canScheduleExactAlarms()
        }

    /**
     * 注册 30 秒闹钟链（仅在已登录时）：
     *  - 没精确闹钟权限 → setAndAllowWhileIdle
     *  - 华为/荣耀 → 用 setAlarmClock
     *  - 其他有精确闹钟权限的设备 → setExactAndAllowWhileIdle
     */
    fun schedule(context: Context) {
        if (Prefs.getSession(context) == null) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Wall-clock milliseconds, matching RTC_WAKEUP and the AlarmClockInfo time; for example,
        // now plus 30000 fires about 30 seconds later.
        val triggerAt = System.currentTimeMillis() + INTERVAL_MS
        // Any failure, such as a SecurityException if exact permission is revoked between the
        // check and the call, is swallowed and leaves no alarm armed, so the chain ends until
        // schedule is called again.
        try {
            if (!canScheduleExact(context)) {
                // Inexact fallback: it may fire later than 30 seconds, but it still wakes the
                // device and is allowed while idle.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending(context))
            } else if (
                Build.MANUFACTURER.equals("HONOR", true) ||
                Build.MANUFACTURER.equals("HUAWEI", true)
            ) {
                // 华为/荣耀用 setAlarmClock，点击闹钟信息打开主界面
                val info = AlarmManager.AlarmClockInfo(triggerAt, showIntent(context))
                am.setAlarmClock(info, pending(context))
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending(context))
            }
        } catch (_: Throwable) {
        }
    }

    /** 取消轮询闹钟。 */
    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        try {
            am.cancel(pending(context))
        } catch (_: Throwable) {
        }
    }

    /**
     * The request code, target and flags are the same on every call, so each call matches the same
     * PendingIntent. This lets a new alarm replace the pending one and lets cancel find it.
     */
    private fun pending(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, ClueAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Shares REQUEST_CODE with pending without clashing, because activity and broadcast
     * PendingIntents are matched separately.
     */
    private fun showIntent(context: Context): PendingIntent {
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
