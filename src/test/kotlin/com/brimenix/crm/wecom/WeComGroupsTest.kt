/*
 * Opens the 企微群 tab through TabTestBase. For lisi, it covers two groups, group search, expanding a
 * group and searching its members. For zhaoliu, whose channel has no groups, it checks the msg
 * text the stub sends with the empty list.
 */
package com.brimenix.crm.wecom

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brimenix.crm.TabTestBase
import com.brimenix.crm.waitText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeComGroupsTest : TabTestBase("lisi", "企微群") {
    @Test fun listSearchExpandAndSearchMembers() {
        openTab()
        compose.waitText("共 2 个群")
        compose.onNodeWithText("英语口语咨询群").assertExists()

        // The collection is queried again whenever an element is used, so search[1] finds the
        // member search field that only appears after a group is expanded.
        val search = compose.onAllNodes(hasSetTextAction())
        search[0].performTextReplacement("编程")
        compose.waitText("英语口语咨询群", gone = true)

        compose.onNodeWithText("编程体验课家长群").performClick()
        compose.waitText("收起成员")
        compose.onNodeWithText("刘先生").assertExists()
        search[1].performTextReplacement("欣怡")
        compose.waitText("刘先生", gone = true)
        compose.onNodeWithText("郑女士").assertExists()
        // A search with no match shows the empty members text.
        search[1].performTextReplacement("没有这个人")
        compose.waitText("暂无成员")
    }
}

@RunWith(RobolectricTestRunner::class)
class WeComNoticeTest : TabTestBase("zhaoliu", "企微群") {
    @Test fun channelWithoutGroupsShowsServerNotice() {
        openTab()
        compose.waitText("当前渠道暂无企微群")
        compose.onNodeWithText("暂无企微群").assertExists()
    }
}
