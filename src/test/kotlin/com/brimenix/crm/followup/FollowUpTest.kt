/*
 * Robolectric UI tests for the follow-up tab. They cover list loading after token expiry, search
 * and call-back, editing and saving a result, clearing success projects when leaving the success
 * status, and recording playback. Results of saving are read from ShadowToast, and stored fields
 * are read from the stub's CallRecord table under the CrmStub lock. Playback outcomes are arranged
 * in advance by registering ShadowMediaPlayer data sources before the tap.
 */
package com.brimenix.crm.followup

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.stub.CrmStub
import com.brimenix.crm.waitText
import java.io.IOException
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@Config(qualifiers = "w360dp-h2400dp") // 详情整页可见
@RunWith(RobolectricTestRunner::class)
class FollowUpTest {
    // 保存结果的提示在 rememberCoroutineScope 里弹出，须回到主线程
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Matches only inside a dialog, so the same text on the page behind is not clicked.
     */
    private fun pick(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * first throws when the id is missing, failing the test there.
     */
    private fun record(id: Int) = synchronized(CrmStub) { CrmStub.table("CallRecord").first { it.optInt("Id") == id } }

    /** 打开「回访」页里 [name] 的记录详情，等选项加载完。 */
    private fun open(name: String, status: String) {
        compose.onNodeWithText("回访").performClick()
        compose.waitText(name)
        compose.onNodeWithText(name).performClick()
        // The status line appears once the record's options have loaded, so edits start from a
        // settled form.
        compose.waitText("线索状态：$status")
    }

    private fun save() = compose.onNodeWithText("保存回访结果").performClick()

    @Test fun listSearchAndCallBack() {
        compose.waitText("刘小明")
        // 令牌过期后列表仍能加载：刷新一次再重试
        CrmStub.expireTokens()
        compose.onNodeWithText("回访").performClick()
        compose.waitText("C端客户管理系统 · 共 3 条回访记录")
        // The stub's request log proves the refresh call was made.
        assertTrue(CrmStub.requests.contains("POST /api/CompanyUserInfo/RefreshToken"))
        // Two of the three records carry this intention.
        compose.onAllNodesWithText("A类-高意向").assertCountEquals(2)

        compose.onNode(hasSetTextAction()).performTextReplacement("确认报名")
        compose.waitText("陈静", gone = true)
        compose.onNodeWithText("黄子涵").assertExists()
        // With the permission already granted, the call launcher dials at once, and the started
        // activity's data is checked for a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithContentDescription("回拨").performClick()
        assertEquals("tel:13800000003", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun editAndSaveResult() {
        open("陈静", "跟进中")
        click("线索状态：跟进中")
        pick("已成交")
        compose.onNode(hasSetTextAction() and hasText("备注")).performTextReplacement("家长已报名")
        save()
        assertEquals("状态为已成交时，请选择成单项目", ShadowToast.getTextOfLatestToast())
        // A blank StatusId shows the failed validation sent nothing.
        assertEquals("", record(302).optString("StatusId"))

        click("成单项目：未选择")
        pick("英语口语")
        pick("确认")
        save()
        // The list title returning marks the save as finished.
        compose.waitText("回访管理")
        assertEquals("回访结果已保存", ShadowToast.getTextOfLatestToast())
        val saved = record(302)
        // Checks status id, success project id and remark in that order.
        assertEquals(listOf("2", "2", "家长已报名"), listOf("StatusId", "SuccessProject", "Remark").map { saved.optString(it) })
        // 从线索带出的意向未改动，不提交
        assertEquals("", saved.optString("IntentionId"))

        compose.waitText("家长已报名")
        open("陈静", "已成交")
        compose.onNodeWithText("成单项目：英语口语").assertExists()
        compose.onNodeWithText("家长已报名").assertExists()
    }

    @Test fun leavingSuccessStatusClearsProjects() {
        open("黄子涵", "已成交")
        click("线索状态：已成交")
        pick("跟进中")
        // The project line disappears from the form as soon as the status leaves success.
        compose.onNodeWithText("成单项目：少儿编程").assertDoesNotExist()
        save()
        compose.waitText("回访管理")
        // The saved record has status id 1 and a blank success project.
        assertEquals(listOf("1", ""), listOf("StatusId", "SuccessProject").map { record(303).optString(it) })
    }

    @Test fun playRecording() {
        // Registers a 62-second media entry for record 303's recording, so that the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://media.example/recordings/303/13800000003_0930.wav"),
            ShadowMediaPlayer.MediaInfo(62_000, 0),
        )
        open("黄子涵", "已成交")
        compose.onNodeWithContentDescription("播放录音").performClick()
        // Polled, because the stop button appears only after playback starts.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("停止播放").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止播放").performClick()
        compose.onNodeWithContentDescription("播放录音").assertExists()

        // 播放失败时提示
        compose.onNodeWithContentDescription("返回").performClick()
        // A registered IOException makes preparing this record's recording fail, which must end in
        // the unplayable toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example/recordings/301/13800000001_0930.wav"), IOException("404"))
        compose.onNodeWithText("刘小明").performClick()
        compose.onNodeWithContentDescription("播放录音").performClick()
        assertEquals("无法播放该录音", ShadowToast.getTextOfLatestToast())
    }
}
