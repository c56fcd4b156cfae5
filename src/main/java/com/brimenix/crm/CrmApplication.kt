/*
 * Prepares shared app state at process start and launches the call and clue background work in a
 * fixed order. The clue baseline preference comes first, then a process-wide cookie store. After
 * that come the call-state listener, retries of queued recording uploads, clue polling and the
 * clue watch service.
 */
package com.brimenix.crm

import android.app.Application
import androidx.work.Configuration
import com.brimenix.crm.call.CallStateMonitor
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.notify.CluePolling
import com.brimenix.crm.notify.ClueWatchService
import com.brimenix.crm.record.RecordingAutoUploader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * WorkManager 先由清单里的启动器初始化；没有运行启动器的环境（如单元测试宿主）按需用这里的配置初始化。
 */
class CrmApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Prefs.ensureClueBaselineAt(this)
        // Installs a process-wide java.net cookie store that accepts every cookie, so connections
        // that honour CookieHandler share one session.
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        CallStateMonitor.start(this)
        RecordingAutoUploader.retryPending(this)
        CluePolling.start(this)
        ClueWatchService.start(this)
    }
}
