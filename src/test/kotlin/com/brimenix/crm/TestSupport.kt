/*
 * Provides shared Robolectric test plumbing. StubRule starts and resets the stub CRM server before
 * each test and can store a logged-in session. TabTestBase chains that rule outside the Compose
 * activity rule, so the stub data and session exist before MainActivity launches.
 * loginThroughScreen and waitText drive the UI and poll it, each with a ten-second limit.
 */
package com.brimenix.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.Session
import com.brimenix.crm.stub.CrmStub
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** 启动并重置 CRM 替身服务器；给了 [user] 时像登录那样把该用户的会话存进 Prefs。 */
class StubRule(val user: String? = null) : ExternalResource() {
    override fun before() {
        CrmStub.start()
        // Resets after starting, so each test gets fresh stub tables even when an earlier test
        // already started the server.
        CrmStub.reset()
        ShadowEnvironment.addExternalDir("emulated/0") // 外部存储卷，Environment.isExternalStorageManager() 要读
        // AndroidViewModelFactory 静态缓存第一个测试的 Application，AndroidViewModel 会读到旧 Prefs；每个测试清掉
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Without a user the rule stops here, and the app opens on the login screen.
        val name = user ?: return
        // Reads the stub table under the CrmStub lock. first throws if no row has that user name,
        // so a misspelled user fails the test here.
        val row = synchronized(CrmStub) { CrmStub.table("User").first { it.optString("UserName") == name } }
        val session = Session(
            token = CrmStub.issueToken(name),
            userId = row.get("Id").toString(),
            userName = name,
            realName = row.optString("RealName"),
            roleTypeName = row.getJSONObject("AdminRole").getJSONObject("TypeDto").optString("TypeName"),
        )
        // The session is in Prefs before the activity starts, so the app opens already logged in.
        Prefs.saveSession(ApplicationProvider.getApplicationContext(), session)
    }
}

/** 在登录页填用户名、密码和替身服务器发出的验证码，再点「登录」。 */
fun loginThroughScreen(rule: ComposeTestRule, user: String, password: String) {
    // A captcha code exists only once the login screen has requested one, so the fields are filled
    // after the screen is live.
    rule.waitUntil(10_000) { CrmStub.lastCaptchaCode != null }
    rule.onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement(user)
    rule.onNode(hasSetTextAction() and hasText("密码")).performTextReplacement(password)
    rule.onNode(hasSetTextAction() and hasText("验证码")).performTextReplacement(CrmStub.lastCaptchaCode!!)
    rule.onNode(hasText("登录") and hasClickAction()).performClick()
}

/** 等到显示 [text] 的节点出现；[gone] 为 true 时等它消失。 */
fun ComposeTestRule.waitText(text: String, gone: Boolean = false) = waitUntil(10_000) {
    // Compares emptiness with gone: when false, it waits for at least one matching node; when
    // true, it waits until none remain.
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
}

/** 以 [user] 的会话启动主界面，[openTab] 切到底部的 [tab] 标签。 */
@Config(qualifiers = "w360dp-h1400dp")
abstract class TabTestBase(user: String, private val tab: String) {
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * StubRule is the outer rule, so its before() runs before the Compose rule launches the
     * activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule(user)).around(compose)

    protected fun openTab() {
        compose.waitText(tab)
        compose.onNodeWithText(tab).performClick()
    }
}
