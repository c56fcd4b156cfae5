/*
 * Hosts the Compose UI and passes system events into it through two observable states: openClues
 * asks the UI to show the clue screen, and refreshTick is incremented to request a refresh. A
 * launch or new intent carrying EXTRA_OPEN_CLUES sets openClues. Each resume restarts the call and
 * clue watchers, re-shows the new-clue notification if clues are pending and it is not displayed,
 * and runs a clue check off the main thread.
 */
package com.brimenix.crm

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.brimenix.crm.call.CallStateMonitor
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.notify.ClueWatchService
import com.brimenix.crm.notify.ClueWatcher
import com.brimenix.crm.notify.NewClueNotifier
import com.brimenix.crm.record.source.DeviceProfiles
import com.brimenix.crm.ui.RootApp
import com.brimenix.crm.ui.theme.BrimenixTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Lets onResume skip the refresh bump on the first resume, which directly follows onCreate and
     * the initial composition.
     */
    private var resumedOnce = false

    private val openClues = mutableStateOf(false)
    private val refreshTick = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing intent or extra yields false.
        openClues.value = intent?.getBooleanExtra(EXTRA_OPEN_CLUES, false) == true
        requestNotificationPermission()
        DeviceProfiles.resolve(this)
        setContent {
            BrimenixTheme {
                RootApp(openClues, refreshTick)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the
        // launching intent.
        setIntent(intent)
        // Only ever sets true here; an intent without the extra leaves an earlier request in
        // place.
        if (intent.getBooleanExtra(EXTRA_OPEN_CLUES, false)) openClues.value = true
        refreshTick.value += 1
    }

    override fun onResume() {
        super.onResume()
        CallStateMonitor.start(this)
        ClueWatchService.start(this)
        NewClueNotifier.clearTest(this)
        val pending = Prefs.pendingNewClues(this)
        // Re-posts the notification only when clues are still pending and it is not currently
        // shown, avoiding a duplicate post.
        if (pending > 0 && !NewClueNotifier.isShown(this)) {
            NewClueNotifier.show(this, pending, Prefs.newClueDetail(this))
        }
        // Runs on the IO dispatcher; launching in lifecycleScope cancels the check if the activity
        // is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { ClueWatcher.check(this@MainActivity) }
        if (resumedOnce) refreshTick.value += 1
        resumedOnce = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_NOTIFICATION) {
            // Only the first result is checked because exactly one permission is requested; an
            // empty array, as from a cancelled dialog, counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                val pending = Prefs.pendingNewClues(this)
                if (pending > 0) NewClueNotifier.show(this, pending, Prefs.newClueDetail(this))
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
        // versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATION)
    }

    companion object {
        const val EXTRA_OPEN_CLUES = "open_clues"
        private const val REQ_NOTIFICATION = 1001
    }
}
