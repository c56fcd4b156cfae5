/*
 * Exercises the call-recording upload path. A call is dialled from the clue list, and shadowed
 * telephony goes off-hook and back to idle with a recording file written in between.
 * RecordingAutoUploader then posts the file to CrmStub, whose Upload route appends a CallRecord
 * row. Failure handling uses the stub's refuseUploads counter and CallSessionStore's pending
 * queue. Rules run StubRule, then PhoneRule, then compose, so device and permission setup is in
 * place before any activity starts; PhoneRule is also used by SettingsTest.
 */
package com.brimenix.crm.records

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.call.CallSessionStore
import com.brimenix.crm.call.CallStateMonitor
import com.brimenix.crm.call.PendingCall
import com.brimenix.crm.record.RecordingAutoUploader
import com.brimenix.crm.stub.CrmStub
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** 拨号 → 通话结束 → 找到小米系统录音并上传；上传失败进队列、重试补传。 */
@RunWith(RobolectricTestRunner::class)
class RecordingUploadTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(PhoneRule()).around(compose)

    /**
     * Copies each row through its JSON text under the stub's lock, so assertions work on a
     * snapshot that handler threads neither change nor race with.
     */
    private fun records() = synchronized(CrmStub) { CrmStub.table("CallRecord").map { JSONObject(it.toString()) } }

    /** 小米的通话录音：call_rec 目录，「号码(号码)_时间.mp3」。 */
    private fun writeRecording(number: String): File {
        // Local time to the second as 14 digits, year first, giving names like
        // number(number)_stamp.mp3.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val dir = File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec").apply { mkdirs() }
        // 2048 bytes counting 0 to 255 repeatedly, so the file is not empty.
        return File(dir, "$number(${number})_$stamp.mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    }

    @Test fun callFromClueUploadsItsRecordingAndFollowUpListsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("线索").performClick()
            // Waits until the clue list has loaded at least one dial button.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("拨打").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("拨打").onFirst().performClick()
            val dial = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CALL, dial.action)
            // For a tel: URI the scheme-specific part is the bare number.
            val number = dial.data!!.schemeSpecificPart
            // The clue whose number was dialled supplies the Id and name checked against the
            // uploaded record and the follow-up screen.
            val clue = synchronized(CrmStub) { CrmStub.table("Clue").first { it.optString("Mobile") == number } }
            val before = records().size

            val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
            // Each state change is followed by idling the main looper, so the call listener
            // receives it before the next step.
            phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            shadowOf(Looper.getMainLooper()).idle()
            // The file is created while the call is off-hook, so its time falls inside the call.
            val file = writeRecording(number)
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
            shadowOf(Looper.getMainLooper()).idle()

            compose.waitUntil(20_000) { CallSessionStore.isUploaded(app, file.name) }
            // One upload adds exactly one CallRecord row in the stub.
            assertEquals(before + 1, records().size)
            val rec = records().last()
            // The record must carry the dialled clue's Id; the stub only falls back to matching by
            // mobile when ClueId arrives blank.
            assertEquals(clue.optString("Id"), rec.optString("ClueId"))
            assertEquals(number, rec.optString("Mobile"))
            assertEquals(file.name, rec.optString("RecordingFileName"))

            compose.onNodeWithText("回访").performClick()
            val name = clue.optString("StudentName")
            compose.waitUntil(10_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText(name).onFirst().performClick()
            // The follow-up detail for this clue lists the uploaded file by name.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(file.name).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun refusedUploadIsQueuedAndRetried() {
        // The stub answers the next upload with code 500 and decrements the counter, so only the
        // first attempt fails.
        CrmStub.refuseUploads = 1
        val file = writeRecording("13800000001")
        val before = records().size
        // Calls the uploader directly with a call that started five seconds ago; its second
        // argument is the ClueId checked at the end.
        RecordingAutoUploader.onCallEnded(app, PendingCall("13800000001", "101", System.currentTimeMillis() - 5_000))
        compose.waitUntil(20_000) { CallSessionStore.pendingUploads(app).isNotEmpty() }
        assertEquals(file.name, CallSessionStore.pendingUploads(app).single().fileName)
        // The refused attempt added no row.
        assertEquals(before, records().size)

        // This attempt succeeds because the refusal counter is now zero.
        RecordingAutoUploader.retryPending(app)
        compose.waitUntil(10_000) { CallSessionStore.pendingUploads(app).isEmpty() }
        assertTrue(CallSessionStore.isUploaded(app, file.name))
        assertEquals("101", records().last().optString("ClueId"))
    }

    @Test fun contactNamedRecordingOfTheCallIsUploaded() {
        // Overrides the Xiaomi build set by PhoneRule.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setBrand("samsung")
        val now = Date()
        val stamp = SimpleDateFormat("yyMMdd_HHmmss", Locale.US)
        val dir = File(Environment.getExternalStorageDirectory(), "Recordings/Call").apply { mkdirs() }
        // Named after a contact rather than the dialled number, with a yyMMdd_HHmmss stamp taken
        // now.
        val file = File(dir, "通话录音 顾北辰_${stamp.format(now)}.m4a").apply { writeBytes(ByteArray(2048)) }
        // Same folder, another number, one second later; the final assertion requires that this
        // newer file is not uploaded.
        val other = File(dir, "通话录音 15900000000_${stamp.format(Date(now.time + 1_000))}.m4a").apply { writeBytes(ByteArray(2048)) }
        RecordingAutoUploader.onCallEnded(app, PendingCall("13800000001", "101", System.currentTimeMillis() - 5_000))
        compose.waitUntil(20_000) { CallSessionStore.isUploaded(app, file.name) }
        val rec = records().last()
        assertEquals(file.name, rec.optString("RecordingFileName"))
        // The stub stores uploads under /recordings/<id>/<name>, so the URL ends with the uploaded
        // file's name.
        assertTrue(rec.optString("RecordingUrl").endsWith(file.name))
        assertTrue(!CallSessionStore.isUploaded(app, other.name))
    }
}

/** 小米手机，授予通话、录音与通知权限；通话监听是进程级单例，每个测试重新注册。 */
class PhoneRule : ExternalResource() {
    override fun before() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setModel("23127PN0CC")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        // The flag is private, so it is cleared through reflection on the CallStateMonitor object
        // itself.
        CallStateMonitor::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(CallStateMonitor, false)
    }
}
