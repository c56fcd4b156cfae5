/*
 * Tests the new-clue watch parts without UI: ClueWatcher.check against CrmStub, the
 * ClueCheckWorker chain, ClueWatchService, and the alarm and boot receivers. Robolectric shadows
 * record alarms, posted notifications and started services, so each test asserts on those records
 * directly. Before every check the private throttle timestamp in ClueWatcher is pushed back by
 * reflection. Without that, checks within ten seconds of each other would be merged.
 */
package com.brimenix.crm.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.stub.CrmStub
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    @get:Rule val stub = StubRule("zhangsan")
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the alarms scheduled at that moment rather than a snapshot
     * taken at construction.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** ClueWatcher 在 10 秒内合并重复检查；测试里每次检查前放开节流。 */
    private fun unthrottle() = ClueWatcher::class.java.getDeclaredField("lastCheckAt")
        .apply { isAccessible = true }.let { (it.get(null) as AtomicLong).set(-60_000L) }

    /**
     * Runs a check to completion on the test thread and returns its result, whose added field the
     * tests compare against the number of new clues.
     */
    private fun check() = runBlocking { unthrottle(); ClueWatcher.check(app) }

    /**
     * single fails the test if no notification, or more than one, carries this title.
     */
    private fun notification(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single { it.extras.getString("android.title") == title }

    @Test fun newClueAndMessageAfterBaselineAreNotified() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With no earlier check, the first pass only records a baseline, so nothing counts as
        // added.
        assertEquals(0, check().added)
        assertTrue(Prefs.lastClueCheck(app).contains("建立基线"))
        // Same pattern the stub writes into Created_Time, so the descending string sort in
        // Clue/List keeps the new rows first.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // CrmStub handles each request inside synchronized(this), so holding the same lock keeps
        // handler threads from reading the tables mid-insert.
        synchronized(CrmStub) {
            CrmStub.table("Clue") += JSONObject().put("Id", 900).put("StudentName", "林新").put("Mobile", "13900000900")
                .put("UserId", 1).put("CustorId", 1).put("IntentionId", 1).put("Created_Time", now)
            CrmStub.table("ClueMessage") += JSONObject().put("Id", 950).put("UserId", 1).put("MsgTypeName", "重复线索")
                .put("StudentName", "林新").put("IsRead", false).put("Created_Time", now)
        }

        // After the baseline, the clue inserted above is the only new one.
        assertEquals(1, check().added)
        val clue = notification("有新线索")
        assertEquals(1, clue.number)
        assertEquals("林新（张三·A类-高意向）", clue.extras.getCharSequence("android.text").toString())
        // The new clue is also added to the pending count that opening the clue screen clears.
        assertEquals(1, Prefs.pendingNewClues(app))
        val msg = notification("重复线索提醒")
        assertEquals(3, msg.number) // 两条种子未读 + 新消息
        assertEquals("林新（重复线索）", msg.extras.getCharSequence("android.text").toString())
    }

    @Test fun workerChecksAndChainsTheNext() {
        // Re-queried on each call so the unique chain can be compared before and after the worker
        // runs.
        val chain = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("new_clue_check_chain").get() }
        val started = chain().map { it.id } // 应用启动时排的第一棒
        unthrottle()
        // doWork is called directly, so the worker runs once on this thread instead of through
        // WorkManager's scheduler.
        val result = runBlocking { TestListenableWorkerBuilder<ClueCheckWorker>(app).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        assertTrue(CrmStub.requests.contains("POST /api/Clue/List"))
        // Exactly one enqueued item must remain in the chain after the run.
        val next = chain().single { it.state == WorkInfo.State.ENQUEUED }
        // Its id is not among those present before, so it is a newly enqueued follow-up rather
        // than the first link.
        assertTrue(next.id !in started)
    }

    @Test fun serviceStampsArmsAndChecks() {
        unthrottle()
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        val controller = Robolectric.buildService(ClueWatchService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(Prefs.lastServiceStart(app).isNotBlank())
        assertEquals(1, alarms.size)
        assertEquals("clue_watch", shadowOf(service).lastForegroundNotification.channelId)
        // The service's check completes on another thread, so the request log is polled every 50
        // ms for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while ("POST /api/Clue/List" !in CrmStub.requests && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(CrmStub.requests.contains("POST /api/Clue/List"))
        controller.destroy()
    }

    @Test fun alarmRearmsAndStartsServiceThenCancelsWhenLoggedOut() {
        // An empty intent is enough; with a session present, the receiver re-arms one alarm and
        // starts the watch service.
        ClueAlarmReceiver().onReceive(app, Intent())
        assertEquals(1, alarms.size)
        assertEquals(ClueWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        Prefs.clearSession(app)
        ClueAlarmReceiver().onReceive(app, Intent())
        // The alarm armed by the first call is gone after logging out, not merely left un-renewed.
        assertEquals(0, alarms.size)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun bootDoesNothingWhenLoggedOut() {
        Prefs.clearSession(app)
        // Only the boot action is sent; with no session, nothing may be scheduled or started.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, alarms.size)
        assertNull(shadowOf(app).nextStartedService)
    }
}
