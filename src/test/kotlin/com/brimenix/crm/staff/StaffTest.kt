/*
 * Uses TabTestBase to open the 员工 tab. For lisi, it covers the list, the leave filter, search, and
 * setting a staff member on leave and back, checked against the IsLeave flag of staff row 602 in
 * CrmStub. For wangwu, only a placeholder appears and no list. confirm matches a clickable node
 * inside a dialog, because the row button and the dialog button for restoring share the same text.
 */
package com.brimenix.crm.staff

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brimenix.crm.TabTestBase
import com.brimenix.crm.stub.CrmStub
import com.brimenix.crm.waitText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StaffTest : TabTestBase("lisi", "员工") {
    /**
     * Read under the stub's lock so a handler thread does not write the row mid-read.
     */
    private fun leaveFlag() = synchronized(CrmStub) { CrmStub.table("ChannelStaff").first { it.optInt("Id") == 602 }.optBoolean("IsLeave") }
    private fun confirm(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test fun switchSearchLeaveAndRestore() {
        openTab()
        // Two active staff in lisi's channel in the seed data.
        compose.waitText("共 2 人")
        compose.onNodeWithText("王五").assertExists()
        compose.onNodeWithText("已离职员工").performClick()
        compose.waitText("周八")
        compose.waitText("王五", gone = true)
        compose.onNodeWithText("员工列表").performClick()
        compose.waitText("王五")

        // The search text stays for the rest of the test, so later lists show only names
        // containing 钱.
        compose.onNode(hasSetTextAction()).performTextReplacement("钱")
        compose.waitText("王五", gone = true)
        // 取消不改动
        compose.onNodeWithText("办理离职").performClick()
        confirm("取消")
        assertEquals(false, leaveFlag())

        compose.onNodeWithText("办理离职").performClick()
        compose.onNodeWithText("确定将「钱七」设置为离职？离职后将无法登录。").assertExists()
        confirm("确定离职")
        // With 钱七 gone from the active list, the search matches nobody.
        compose.waitText("没有匹配的结果")
        assertEquals(true, leaveFlag())
        assertEquals("已办理离职", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("已离职员工").performClick()
        compose.waitText("钱七")
        compose.onNodeWithText("恢复在职").performClick()
        // Clicks the dialog's button, not the row button with the same label.
        confirm("恢复在职")
        compose.waitText("没有匹配的结果")
        assertEquals(false, leaveFlag())
    }
}

@RunWith(RobolectricTestRunner::class)
class StaffPlaceholderTest : TabTestBase("wangwu", "员工") {
    @Test fun nonSupervisorSeesPlaceholder() {
        openTab()
        compose.waitText("仅渠道主管可用")
        compose.onNodeWithText("王五").assertDoesNotExist()
    }
}
