/*
 * Starts MainActivity on a stored lisi session served by CrmStub and checks two recoveries. An
 * empty saved role type is looked up again before the 员工 tab appears. A call rejected with 401
 * after token expiry leads to exactly one RefreshToken call, one retry of the same request, and a
 * new token saved in Prefs.
 */
package com.brimenix.crm.login

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.stub.CrmStub
import com.brimenix.crm.waitText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 已保存会话（渠道主管李四）启动：补取角色、token 过期后刷新重试。 */
@RunWith(RobolectricTestRunner::class)
class StoredSessionTest {
    // 效果协程在测试调度器上、于主线程恢复（与真机一致，状态不在后台线程写）
    @OptIn(ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * RuleChain makes StubRule the outer rule, so its setup runs before the compose rule and its
     * teardown runs after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("lisi")).around(compose)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun roleMissingFromStoredSessionIsFetched() {
        Prefs.saveSessionRoleType(ctx, "")
        ActivityScenario.launch(MainActivity::class.java).use {
            // 渠道角色的标签在角色补取回来后才出现
            compose.waitText("员工")
            assertEquals("渠道主管", Prefs.getSession(ctx)?.roleTypeName)
        }
    }

    @Test fun expiredTokenIsRefreshedOnceAndTheCallRetried() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("员工")
            // 今日页的首批请求到达后再让 token 过期，之后的刷新只来自员工页
            compose.waitUntil(10_000) { CrmStub.requests.containsAll(listOf("POST /api/ClueMessage/UnreadCount", "POST /api/TodayTask/List")) }
            val old = Prefs.getSession(ctx)!!.token
            // Log entries before this index are dropped below, so only requests made after expiry
            // are compared.
            val mark = CrmStub.requests.size
            // From now on CrmStub answers 401 to every path that needs a bearer token, while
            // RefreshToken still accepts the expired token and issues a new one.
            CrmStub.expireTokens()
            compose.onNodeWithText("员工").performClick()
            compose.waitText("王五")
            val calls = CrmStub.requests.drop(mark).filter { "ChannelStaff" in it || "RefreshToken" in it }
            // The first staff list call fails, one refresh follows, then the same call is sent
            // again; a second refresh or a missing retry would change this list.
            assertEquals(
                listOf("POST /api/ChannelStaff/List", "POST /api/CompanyUserInfo/RefreshToken", "POST /api/ChannelStaff/List"),
                calls,
            )
            assertNotEquals(old, Prefs.getSession(ctx)!!.token)
        }
    }
}
