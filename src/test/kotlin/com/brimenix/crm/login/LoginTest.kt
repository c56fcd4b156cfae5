/*
 * Robolectric UI tests of the login flow against the stub server, with no preloaded session. They
 * cover role-dependent tabs, keeping the session across activity recreation, and logout. They also
 * cover local checks for empty fields, and captcha and password failures that are each followed by
 * a fresh captcha. The last test checks the signature failure when the phone clock is skewed.
 * Captcha issuance is counted from the stub's request log.
 */
package com.brimenix.crm.login

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.AuthApi
import com.brimenix.crm.data.remote.LoginResult
import com.brimenix.crm.loginThroughScreen
import com.brimenix.crm.stub.CrmStub
import com.brimenix.crm.waitText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * StubRule has no user here, so the app starts on the login page.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule()).around(compose)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts captcha requests in the stub log, so tests can tell when a new captcha was fetched.
     */
    private fun captchas() = CrmStub.requests.count { it == "POST /api/CompanyUserInfo/Captcha" }
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun tapLogin() = compose.onNode(hasText("登录") and hasClickAction()).performClick()

    /** 出现 [message] 并等来一张新验证码。 */
    private fun toldWithNewCaptcha(message: String, action: () -> Unit) {
        // Snapshots the count before the action, then waits for it to grow after the message
        // appears.
        val before = captchas()
        action()
        compose.waitText(message)
        compose.waitUntil(10_000) { captchas() > before }
    }

    @Test fun loginOpensTabsOfRoleSurvivesRestartAndLogsOut() {
        loginThroughScreen(compose, "zhangsan", "123456")
        compose.waitText("今日任务")
        assertTrue(shown("线索") && shown("回访") && shown("我的"))
        // The first account's role shows neither the group tab nor the employee tab.
        assertTrue(!shown("企微群") && !shown("员工"))
        assertEquals("C端业务", Prefs.getSession(ctx)?.roleTypeName)
        // Recreating the activity must keep the user logged in through the session stored in
        // Prefs.
        compose.activityRule.scenario.recreate()
        compose.waitText("今日任务")

        // 退出后回到登录页，换一张新验证码，换渠道主管登录多出企微群与员工
        tap("我的"); tap("退出登录")
        toldWithNewCaptcha("登录") { tap("退出") }
        assertNull(Prefs.getSession(ctx))
        // 密码未保留：只填验证码登录提示输入密码，不发请求
        val logins = CrmStub.requests.count { it == "POST /api/CompanyUserInfo/Login" }
        type("验证码", CrmStub.lastCaptchaCode!!); tapLogin(); compose.waitText("请输入密码")
        // The unchanged login count proves the missing-password check ran locally.
        assertEquals(logins, CrmStub.requests.count { it == "POST /api/CompanyUserInfo/Login" })
        // 旋转保留验证码图片与已填的验证码
        val shownCaptchas = captchas()
        compose.activityRule.scenario.recreate()
        // Recreation must not fetch another captcha.
        assertEquals(shownCaptchas, captchas())
        type("用户名", "lisi"); type("密码", "123456"); tapLogin()
        // The second account's role adds the group and employee tabs.
        compose.waitText("企微群")
        assertTrue(shown("员工"))
    }

    @Test fun emptyFieldsWrongCodeAndWrongPasswordAreTold() {
        compose.waitUntil(10_000) { CrmStub.lastCaptchaCode != null }
        // Empty fields are reported one at a time, in order: user name, password, captcha.
        tapLogin(); compose.waitText("请输入用户名")
        type("用户名", "zhangsan"); tapLogin(); compose.waitText("请输入密码")
        type("密码", "123456"); tapLogin(); compose.waitText("请输入验证码")
        toldWithNewCaptcha("验证码错误") { type("验证码", "abcd"); tapLogin() }
        toldWithNewCaptcha("用户名或密码错误") { loginThroughScreen(compose, "zhangsan", "654321") }
        // 新验证码可用：改正密码后登录成功
        loginThroughScreen(compose, "zhangsan", "123456")
        compose.waitText("今日任务")
    }

    @Test fun phoneClockOffByMoreThanFiveMinutesGetsTheSignatureMessage() {
        compose.waitUntil(10_000) { CrmStub.lastCaptchaCode != null }
        // Six minutes is past the five-minute limit named in the test.
        CrmStub.clockSkewMillis = 6 * 60_000L
        // Calls AuthApi directly through runBlocking, bypassing the UI, and compares the exact
        // Failure value.
        val r = runBlocking { AuthApi.login("zhangsan", "123456", CrmStub.lastCaptchaCode!!) }
        assertEquals(LoginResult.Failure("请求校验失败，请校准手机时间后重试"), r)
    }
}
