/*
 * createAndroidComposeRule launches MainActivity itself for the zhangsan account after StubRule
 * has run, and the tall w360dp-h1400dp screen lets more rows fit without scrolling. One test walks
 * the task list: status tabs, search, dialling, and opening a task's clue. The other covers
 * messages: a failed first load and retry, marking one read, marking all read, and the message
 * notification disappearing.
 */
package com.brimenix.crm.todaytasks

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.notify.NewClueNotifier
import com.brimenix.crm.stub.CrmStub
import com.brimenix.crm.waitText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class TodayTasksTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Counts unread messages of user 1 straight from the stub table, under its lock.
     */
    private fun unreadInStub() = synchronized(CrmStub) { CrmStub.table("ClueMessage").count { it.optInt("UserId") == 1 && !it.optBoolean("IsRead") } }

    @Test fun tasksListSearchOpenAndDial() {
        compose.waitText("刘小明")
        // Two unfinished tasks; the stub computes the overdue days from FollowDate against today.
        compose.onNodeWithText("未完成 · 2 条").assertExists()
        compose.onNodeWithText("逾期 2 天").assertExists()

        compose.onNodeWithText("已完成").performClick()
        compose.waitText("黄子涵")
        compose.waitText("刘小明", gone = true)

        compose.onNodeWithText("未完成").performClick()
        // Narrows the list to one task, so only one dial button remains for the single-node query
        // below.
        compose.onNode(hasSetTextAction()).performTextReplacement("陈")
        compose.waitText("刘小明", gone = true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithContentDescription("拨打").performClick()
        // The dial intent targets the remaining task's number.
        assertEquals("tel:13800000002", shadowOf(app).nextStartedActivity.dataString)

        compose.onNodeWithText("陈静").performClick()
        compose.waitText("新增回访记录")
        // Opening the task fetches its clue from the stub.
        compose.waitUntil(10_000) { CrmStub.requests.contains("POST /api/Clue/Info") }
    }

    @Test fun messagesMarkOneAndAllRead() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Posts a message notification for two unread messages before the screen loads, so its
        // removal can be checked later.
        NewClueNotifier.showMessage(app, 2)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)

        compose.waitText("消息 2")
        // 首次加载失败，重试重新加载消息而非待办
        CrmStub.clockSkewMillis = 6 * 60_000L
        compose.onNodeWithText("消息 2").performClick()
        compose.waitText("重试")
        CrmStub.clockSkewMillis = 0
        compose.onNodeWithText("重试").performClick()
        // Three messages, two of them unread.
        compose.waitText("消息 · 3 条（未读 2）")

        // 已读消息再点不发请求
        compose.onNodeWithText("周雨桐").performClick()
        compose.onNodeWithText("刘小明").performClick()
        compose.waitText("消息 1")
        assertEquals(1, unreadInStub())
        // Exactly one Read request was sent, for the unread message; clicking the already read one
        // sent none.
        assertEquals(1, CrmStub.requests.count { it == "POST /api/ClueMessage/Read" })
        // The notification stays while unread messages remain.
        assertEquals(1, notifications.allNotifications.size)

        compose.onNodeWithText("全部已读").performClick()
        compose.waitText("全部已读", gone = true)
        compose.onNodeWithText("消息").assertExists()
        assertEquals(0, unreadInStub())
        // Marking all read also removes the message notification.
        assertEquals(0, notifications.allNotifications.size)
    }
}
