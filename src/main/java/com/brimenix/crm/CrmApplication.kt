package com.brimenix.crm

import android.app.Application
import com.brimenix.crm.call.CallStateMonitor
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.notify.CluePolling
import com.brimenix.crm.notify.ClueWatchService
import com.brimenix.crm.record.RecordingAutoUploader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class CrmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set the clue baseline before polling and the watch service start.
        Prefs.ensureClueBaselineAt(this)
        // Process-wide default cookie store so HTTP connections keep session cookies between
        // requests.
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        CallStateMonitor.start(this)
        RecordingAutoUploader.retryPending(this)
        CluePolling.start(this)
        ClueWatchService.start(this)
    }
}
