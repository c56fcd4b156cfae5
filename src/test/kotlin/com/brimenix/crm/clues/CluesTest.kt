/*
 * Robolectric UI tests for the clue list, search, detail, edit and new-clue forms, and follow-up
 * log entry, run as a preloaded test user against the stub server. Each test drives MainActivity
 * through the Compose rule and waits for visible text. It then reads the stub's tables directly
 * under the CrmStub lock to check what the app sent. The helpers try to scroll before clicking or
 * typing, and they check visibility on the unmerged semantics tree.
 */
package com.brimenix.crm.clues

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.stub.CrmStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // 列表整屏可见
class CluesTest {
    // 协程在测试调度器上、于主线程恢复（与真机主线程一致，Toast 才能弹出）
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * The stub and session are set up before the activity launches, because StubRule is the outer
     * rule.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(compose)

    /**
     * The unmerged tree finds text inside clickable rows whose semantics are merged into one node.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { has(hasText(text, substring)) }
    private fun gone(text: String, substring: Boolean = false) = !has(hasText(text, substring))
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    /**
     * first throws when the id is missing, which fails the test at that point.
     */
    private fun clue(id: Int) = synchronized(CrmStub) { CrmStub.table("Clue").first { it.optInt("Id") == id } }

    private fun openClues() {
        compose.onNodeWithText("线索").performClick()
        // The stub data gives this user four clues; later tests compare against this count.
        waitFor("共 4 条线索", substring = true)
    }

    @Test fun listShowsTotalAndSearches() {
        openClues()
        waitFor("刘小明"); waitFor("周雨桐")
        assertTrue(gone("吴昊")) // 别人的线索
        // The list screen has a single editable node, the search box.
        val search = compose.onNode(hasSetTextAction())
        search.performTextReplacement("13800000004")
        // Searching by a full mobile number must hide rows that do not match.
        compose.waitUntil(5_000) { gone("刘小明") }
        waitFor("周雨桐")
        search.performTextReplacement("无此人")
        waitFor("没有匹配的结果")
    }

    @Test fun detailShowsInfoCallRecordsAndLogs() {
        openClues()
        click("刘小明")
        waitFor("13700000001") // 备用号码来自 Clue/Info
        waitFor("185 秒", substring = true)
        waitFor("首次添加微信，发送课程资料")
        assertTrue(gone("电话沟通，家长想了解周末班")) // 通话类沟通记录被剔除
        click("185 秒", substring = true)
        waitFor("回访详情")
    }

    @Test fun editValidatesThenSavesToListAndServer() {
        openClues()
        click("周雨桐")
        click("编辑")
        waitFor("编辑线索"); waitFor("广州市")
        // A seven-digit alternate mobile must fail the form's format check before any request is
        // sent.
        type("备用手机", "1381234")
        click("保存")
        waitFor("备用手机格式不正确")
        type("备用手机", "13912345678")
        type("备注", "周末再联系")
        click("广州市")
        click("深圳市")
        click("保存")
        waitFor("共 4 条线索", substring = true)
        waitFor("13800000004 · 深圳市", substring = true)
        val row = clue(104)
        // Checks the stored city code, remark and alternate mobile, in that order, against what
        // was entered.
        assertEquals(listOf("440300", "周末再联系", "13912345678"), listOf(row.optString("CityId"), row.optString("Remark"), row.optString("AlternateMobile")))
    }

    @Test fun editWhoseClueFailedToLoadIsNotSaved() {
        openClues()
        click("周雨桐")
        waitFor("编辑")
        // The detail page has already loaded here; only the edit form's load is made to fail.
        CrmStub.clockSkewMillis = 6 * 60_000L // 编辑页的 Clue/Info 被拒
        click("编辑")
        waitFor("签名校验失败")
        // The skew is reset before saving, so any refusal comes from the app's own check, not from
        // the stub.
        CrmStub.clockSkewMillis = 0
        type("学生姓名", "周雨桐")
        click("保存")
        waitFor("线索信息加载失败，请返回重试")
        // The unchanged mobile shows that the save reached no server row.
        assertEquals("13800000004", clue(104).optString("Mobile"))
        compose.onNodeWithContentDescription("返回").performClick() // 离开表单，输入焦点不带进下一个测试
        waitFor("共 4 条线索", substring = true)
    }

    @Test fun newClueFromListHeader() {
        openClues()
        click("新增")
        waitFor("新增线索")
        click("保存")
        waitFor("请输入学生姓名")
        type("学生姓名", "林一一")
        type("联系人", "林妈妈")
        click("省份")
        click("广东省")
        click("城市")
        click("深圳市")
        click("保存")
        waitFor("共 5 条线索", substring = true)
        waitFor("林一一")
        val row = synchronized(CrmStub) { CrmStub.table("Clue").first { it.optString("StudentName") == "林一一" } }
        // The new row must carry user id 1, the session user in the stub, along with the entered
        // contact and the chosen city code.
        assertEquals(listOf("1", "林妈妈", "440300"), listOf(row.optString("UserId"), row.optString("Contact"), row.optString("CityId")))
    }

    @Test fun addLogChecksSuccessProjectThenShowsInDetail() {
        openClues()
        click("陈静")
        waitFor("暂无沟通记录")
        click("新增回访记录")
        waitFor("线索：陈静")
        click("线索状态")
        waitFor("已成交")
        assertTrue(gone("项目公海") && gone("无效线索") && gone("公海")) // 公海、无效状态不可选
        click("已成交")
        click("保存")
        waitFor("状态为已成交时，请选择成单项目")
        click("英语口语")
        type("回访内容", "确认报名英语口语")
        // Day 28 exists in every month, so the date is always in the current month shown by the
        // picker.
        val day = LocalDate.now().withDayOfMonth(28)
        click("回访日期")
        // Picker days are found by their full US-locale date label, matched as a substring.
        click(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)), substring = true)
        click("确认")
        click("保存")
        waitFor("确认报名英语口语")
        waitFor("状态：已成交 · 下次回访：$day", substring = true)
        val log = synchronized(CrmStub) { CrmStub.table("ClueLog").last() }
        // The last log row must hold clue 102, status id 2 and success project id 2.
        assertEquals(listOf("102", "2", "2"), listOf(log.optString("ClueId"), log.optString("StatusId"), log.optString("SuccessProject")))
    }

    @Test fun listPagesPastOnePageAndRefreshesAnExpiredToken() {
        synchronized(CrmStub) {
            // 250 extra rows for user 1 plus the four existing ones make 254, which needs more
            // than one page.
            repeat(250) { CrmStub.table("Clue") += JSONObject().put("Id", 1000 + it).put("StudentName", "批量$it").put("UserId", 1).put("Created_Time", "2020-01-01 00:00:00") }
            // Tokens are expired before the tab opens, so the first list request has to refresh
            // its token.
            CrmStub.expireTokens()
        }
        compose.onNodeWithText("线索").performClick()
        waitFor("共 254 条线索", substring = true)
        assertTrue(gone("已加载", substring = true)) // 两页都已拉完
    }

    @Test fun detailShowsServerErrorAndKeepsListData() {
        openClues()
        // The row is removed after the list has loaded, so the list still shows it while the
        // detail request fails.
        synchronized(CrmStub) { CrmStub.table("Clue").removeIf { it.optInt("Id") == 102 } }
        click("陈静")
        waitFor("线索不存在")
        waitFor("13800000002") // 头部仍显示列表带来的数据
    }
}
