/*
 * Checks the 我的 screen for the zhangsan account, with PhoneRule supplying the build and
 * permissions. It covers the account name, a test notification, and logging out back to the login
 * screen. It also covers the local recordings list, which shows one entry per file name even when
 * that name exists in two folders, and can start and stop playback. Back navigation from the list
 * must return to the 我的 screen.
 */
package com.brimenix.crm.settings

import android.app.Application
import android.app.NotificationManager
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.records.PhoneRule
import com.brimenix.crm.waitText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** 「我的」页：账号、测试通知、退出登录；本机录音列表。 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(PhoneRule()).around(compose)

    @Test fun mineShowsAccountSendsTestNotificationAndLogsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitText("张三")
            // Scrolls the button into view first, since a click only lands on a displayed node.
            compose.onNodeWithText("发送测试通知").performScrollTo().performClick()
            // Read right after the click, so the notification must already be posted by then.
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(posted.any { n -> n.extras.getString("android.title") == "测试通知" })
            // Only the end of the status text is compared.
            assertTrue(Prefs.lastNotify(app).endsWith("已发送测试通知"))

            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            // Confirms in the dialog that the logout button opens.
            compose.onNodeWithText("退出").performClick()
            compose.waitText("登录")
            // After logout no session is stored.
            assertNull(Prefs.getSession(app))
        }
    }

    @Test fun recordingsMergeDuplicatesAndPlay() {
        val root = Environment.getExternalStorageDirectory()
        // The first name goes into both recording folders and the second into one, giving three
        // files but two distinct names.
        val names = listOf("13800000001(13800000001)_20240115103045.mp3", "13800000002(13800000002)_20240116093000.mp3")
        val files = listOf("MIUI/sound_recorder/call_rec" to names[0], "Recordings/Call" to names[0], "MIUI/sound_recorder/call_rec" to names[1])
            .map { (dir, name) -> File(root, dir).apply { mkdirs() }.resolve(name).apply { writeBytes(ByteArray(64)) } }
        // Registers a 5000 ms duration with no preparation delay for each path, so the shadowed
        // MediaPlayer knows these sources.
        files.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), ShadowMediaPlayer.MediaInfo(5_000, 0)) }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("查看本机录音").performScrollTo().performClick()
            compose.waitText("13800000002(13800000002)")
            // Two play buttons for three files show the duplicate name was merged into one entry.
            assertEquals(2, compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().size)
            compose.onAllNodesWithContentDescription("播放").onFirst().performClick()
            // Pressing play switches that entry's button to stop.
            compose.onNodeWithContentDescription("停止").assertExists()

            // Back is dispatched on the activity, and the list must close back to the screen
            // holding its entry button.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitText("查看本机录音")
        }
    }
}
