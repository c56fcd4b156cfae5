/*
 * After the device boots, restarts the WorkManager polling, the watch service and the 30-second
 * alarm chain, but only when a saved session exists.
 */
package com.brimenix.crm.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brimenix.crm.data.Prefs

/** 开机后静默恢复新线索轮询（已登录才会启动）。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (Prefs.getSession(context) == null) return
        CluePolling.start(context)
        ClueWatchService.start(context)
        ClueAlarmScheduler.schedule(context)
    }
}
