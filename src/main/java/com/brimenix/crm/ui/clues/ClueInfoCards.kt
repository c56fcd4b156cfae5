/*
 * Three composables render a clue's detail view as cards: a header with avatar, name and contact
 * summary, a base-information card and a follow-up card. Both information cards list label/value
 * rows through InfoLine inside DetailCard, and pass each value through orDash so empty fields
 * still show a row.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brimenix.crm.data.Clue
import com.brimenix.crm.ui.components.DetailCard
import com.brimenix.crm.ui.components.InfoLine
import com.brimenix.crm.ui.components.InitialAvatar

@Composable
fun ClueHeaderCard(clue: Clue) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar is built from displayName, not from the name fallback chain used for the
            // title beside it.
            InitialAvatar(clue.displayName)
            Spacer(Modifier.width(12.dp))
            Column {
                // The title falls back from studentName to contact, then to a fixed placeholder
                // when both are blank.
                Text(
                    clue.studentName.ifBlank { clue.contact }.ifBlank { "未命名学生" },
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(4.dp))
                // Example: contact "" and mobile "138" give the entries "联系人：" and "138"; the
                // first is dropped, so only "138" shows. With both blank the list joins to "", and
                // the fixed fallback text is shown instead.
                Text(
                    // Drop entries whose value (the part after the label, or the whole entry) is blank
                    listOf("联系人：${clue.contact}", clue.mobile)
                        .filter { it.substringAfter("：").isNotBlank() }
                        .joinToString(" · ")
                        .ifBlank { "未填写联系方式" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun ClueBaseInfoCard(clue: Clue) {
    DetailCard("线索信息") {
        InfoLine("学生姓名", clue.studentName.orDash())
        InfoLine("联系人", clue.contact.orDash())
        InfoLine("手机号", clue.mobile.orDash())
        InfoLine("备用号码", clue.alternateMobile.orDash())
        InfoLine("微信号", clue.wxCode.orDash())
        InfoLine("来源渠道", clue.custorName.orDash())
        InfoLine("省份", clue.provinceName.orDash())
        InfoLine("城市", clue.cityName.orDash())
        InfoLine("意向度", clue.intentionName.orDash())
        InfoLine("意向项目", clue.projectName.orDash())
        // Unlike the other rows, this row is omitted entirely when blank rather than shown with a
        // dash.
        if (clue.successProjectName.isNotBlank()) InfoLine("成单项目", clue.successProjectName)
        InfoLine("负责人", clue.userName.orDash())
        InfoLine("提供人", clue.provideUserName.orDash())
    }
}

@Composable
fun ClueFollowInfoCard(clue: Clue) {
    DetailCard("跟进信息") {
        InfoLine("当前状态", clue.statusName.orDash())
        InfoLine("创建人", clue.createdByName.orDash())
        InfoLine("创建时间", clue.displayTime.orDash())
    }
}

/**
 * ifBlank also catches whitespace-only values, so "  " displays as "-".
 */
private fun String.orDash(): String = ifBlank { "-" }
