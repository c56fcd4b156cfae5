package com.brimenix.crm.shell

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.loginThroughScreen
import com.brimenix.crm.stub.CrmStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 主界面：按角色的底部标签、切换、退出登录、通知打开线索页。启动时已保存张三（C端业务）的会话。 */
@RunWith(RobolectricTestRunner::class)
class CrmAppTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(compose)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun captchas() = CrmStub.requests.count { it == "POST /api/CompanyUserInfo/Captcha" }

    @Test fun rolesSeeTheirTabsSwitchThemAndLogOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("今日任务")
            assertTrue(!shown("企微群") && !shown("员工"))
            tap("回访"); waitFor("回访管理")
            tap("线索"); waitFor("线索管理")
            tap("我的"); tap("退出登录")
            val before = captchas()
            tap("退出")
            waitFor("登录")
            assertNull(Prefs.getSession(ctx))

            // 换渠道主管登录：多出企微群与员工
            compose.waitUntil(10_000) { captchas() > before }
            loginThroughScreen(compose, "lisi", "123456")
            waitFor("企微群")
            tap("企微群"); waitFor("编程体验课家长群")
            tap("员工"); waitFor("钱七")
            tap("今日"); waitFor("今日任务")
        }
    }

    @Test fun openCluesExtraLandsOnClueListAndClearsPendingCount() {
        Prefs.addPendingNewClues(ctx, 3)
        val intent = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CLUES, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            waitFor("线索管理")
            compose.waitUntil(5_000) { Prefs.pendingNewClues(ctx) == 0 }
            assertEquals(0, Prefs.pendingNewClues(ctx))
        }
    }
}
