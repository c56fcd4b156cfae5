package com.brimenix.crm.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.brimenix.crm.R
import com.brimenix.crm.data.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 常驻新线索检测服务（前台服务，带一条低打扰的常驻通知）：
 * 启动时记录启动时间、武装 30 秒闹钟链，存活期间每 30 秒执行一次 [ClueWatcher.check]。
 */
class ClueWatchService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val foreground = runCatching {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, ongoing(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        }
        // 系统不允许转为前台时停止，由闹钟链和 WorkManager 兜底
        if (foreground.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }
        Prefs.saveLastServiceStart(this, SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        ClueAlarmScheduler.schedule(this)
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    // 退出登录后服务自行停止
                    if (Prefs.getSession(applicationContext) == null) break
                    runCatching { ClueWatcher.check(applicationContext) }
                    delay(INTERVAL_MS)
                }
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun ongoing() = NotificationCompat.Builder(this, ensureChannel(this))
        .setSmallIcon(R.drawable.ic_stat_clue)
        .setContentTitle("新线索提醒运行中")
        .setContentText("正在后台检测新线索")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .build()

    companion object {
        private const val NOTIFICATION_ID = 1003
        private const val CHANNEL_ID = "clue_watch"
        private const val INTERVAL_MS = 30_000L

        /** 已登录时启动（或唤醒）常驻服务。 */
        fun start(context: Context) {
            if (Prefs.getSession(context) == null) return
            // 系统不允许后台启动前台服务时忽略，由闹钟和 WorkManager 兜底
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, ClueWatchService::class.java))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ClueWatchService::class.java))
        }

        /** 常驻通知用自己的最低重要性通道，不响铃、不占角标。 */
        private fun ensureChannel(context: Context): String {
            val ch = NotificationChannel(CHANNEL_ID, "后台检测", NotificationManager.IMPORTANCE_MIN).apply {
                setShowBadge(false)
            }
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
            return CHANNEL_ID
        }
    }
}
