package com.brimenix.crm.wecom

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1400dp")
abstract class WeComTestBase(user: String) {
    protected val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule(user)).around(compose)

    protected fun waitText(text: String, gone: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
    }

    protected fun openTab() {
        waitText("企微群")
        compose.onNodeWithText("企微群").performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
class WeComGroupsTest : WeComTestBase("lisi") {
    @Test fun listSearchExpandAndSearchMembers() {
        openTab()
        waitText("共 2 个群")
        compose.onNodeWithText("英语口语咨询群").assertExists()

        val search = compose.onAllNodes(hasSetTextAction())
        search[0].performTextReplacement("编程")
        waitText("英语口语咨询群", gone = true)

        compose.onNodeWithText("编程体验课家长群").performClick()
        waitText("收起成员")
        compose.onNodeWithText("刘先生").assertExists()
        search[1].performTextReplacement("欣怡")
        waitText("刘先生", gone = true)
        compose.onNodeWithText("郑女士").assertExists()
        search[1].performTextReplacement("没有这个人")
        waitText("暂无成员")
    }
}

@RunWith(RobolectricTestRunner::class)
class WeComNoticeTest : WeComTestBase("zhaoliu") {
    @Test fun channelWithoutGroupsShowsServerNotice() {
        openTab()
        waitText("当前渠道暂无企微群")
        compose.onNodeWithText("暂无企微群").assertExists()
    }
}
