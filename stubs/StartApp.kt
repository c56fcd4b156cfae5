// 公司 CRM 服务器替身（CrmStub）之上的启动命令：mvn -q test -Dtest=StartApp [-Dcrm.user=zhangsan -Dcrm.password=123456]
// 启动替身服务器，由 Robolectric 按清单创建 CrmApplication、启动 MainActivity，把首屏（给了用户时再加登录后的主屏）
// 的文字打印出来并写到 target/*-screen.txt，能截图时另存 target/*-screen.png。类名不合 surefire 的默认测试名，平常的测试不跑它。
package com.brimenix.crm.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.loginThroughScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule()).around(compose)

    @Test fun start() {
        show("start-screen")
        val user = System.getProperty("crm.user")?.takeIf { it.isNotBlank() } ?: return
        loginThroughScreen(compose, user, System.getProperty("crm.password") ?: "123456")
        runCatching { compose.waitUntil(20_000) { "今日" in texts() } }
        show("main-screen")
    }

    private fun show(name: String) {
        settle()
        val text = texts().joinToString("\n")
        println("---- $name ----\n$text")
        File("target/$name.txt").writeText(text + "\n")
        runCatching {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            compose.runOnIdle { view.draw(Canvas(bitmap)) }
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** 等到屏幕文字 1.5 秒不再变化（数据加载完）。 */
    private fun settle() {
        var last = ""
        var since = System.currentTimeMillis()
        runCatching {
            compose.waitUntil(30_000) {
                val now = texts().joinToString("\n")
                if (now != last) { last = now; since = System.currentTimeMillis() }
                now.isNotEmpty() && System.currentTimeMillis() - since > 1500
            }
        }
    }

    /** 语义树（未合并）里的 Text 和 EditableText，按出现顺序。 */
    private fun texts(): List<String> = buildList {
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }.filter { it.isNotBlank() }
}
