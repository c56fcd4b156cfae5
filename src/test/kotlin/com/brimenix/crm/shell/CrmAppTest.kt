/*
 * Drives MainActivity for the lisi account. Every bottom tab is tapped and its screen confirmed by
 * a text only that screen shows. An intent with EXTRA_OPEN_CLUES must land on the clue list and
 * bring the pending new-clue count to zero.
 */
package com.brimenix.crm.shell

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.waitText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 主界面：渠道主管（李四）的全部标签与切换，通知带 open_clues 打开线索页。 */
@RunWith(RobolectricTestRunner::class)
class CrmAppTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("lisi")).around(compose)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * onNodeWithText needs exactly one match, so each tab label must be unique on screen when
     * tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun everyTabOfAChannelManagerOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("今日任务")
            tap("线索"); compose.waitText("线索管理")
            tap("回访"); compose.waitText("回访管理")
            tap("企微群"); compose.waitText("编程体验课家长群")
            tap("员工"); compose.waitText("王五")
            tap("我的"); compose.waitText("当前账号")
            // Ending on 今日 checks that the first tab can be reopened after the others.
            tap("今日"); compose.waitText("今日任务")
        }
    }

    @Test fun openCluesExtraLandsOnClueListAndClearsPendingCount() {
        // Seeds a non-zero count before launch so that clearing it is observable.
        Prefs.addPendingNewClues(ctx, 3)
        val intent = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CLUES, true)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitText("线索管理")
            // The count may be cleared after the screen appears, so it is awaited rather than
            // checked at once.
            compose.waitUntil(5_000) { Prefs.pendingNewClues(ctx) == 0 }
            assertEquals(0, Prefs.pendingNewClues(ctx))
        }
    }
}
