/*
 * Supplies stateless pieces shared by list screens: an error banner, a single-line search box and
 * an empty-list placeholder. SearchField hands every edit straight to onQueryChange, and
 * EmptyClueList picks its wording from isFiltered, so the caller decides whether empty means no
 * data or no match. ErrorCard is also drawn at the top of ClueDetailBody.
 */
package com.brimenix.crm.ui.clues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** 列表页顶部的错误提示。 */
@Composable
fun ErrorCard(message: String) {
    // The 16dp/6dp padding sits outside the surface as a margin, and the text gets 12dp inside it.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            message,
            Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** 列表页的搜索框。 */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    // Each keystroke goes to onQueryChange with no delay; the search icon is decorative, with no
    // content description.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        placeholder = { Text("搜索姓名 / 电话") },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}

/**
 * 列表为空时的占位；[isFiltered] 为 true 表示有搜索词但无匹配。
 * [modifier] 为 null 时占满整页。
 */
@Composable
fun EmptyClueList(
    isFiltered: Boolean,
    modifier: Modifier? = Modifier,
    emptyTitle: String = "暂无线索",
    emptyHint: String = "分配给你的线索会显示在这里",
) {
    // Only an explicit null fills the page; the default argument is Modifier, not null, so by
    // default the box only fills the width. fillMaxWidth and 32dp padding are added in both cases.
    Box((modifier ?: Modifier.fillMaxSize()).fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // When isFiltered is true, emptyTitle and emptyHint are ignored.
            Text(if (isFiltered) "没有匹配的结果" else emptyTitle, style = MaterialTheme.typography.titleMedium)
            Text(
                if (isFiltered) "换个关键词试试" else emptyHint,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
