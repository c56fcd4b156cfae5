package com.brimenix.crm.ui

import androidx.compose.ui.graphics.vector.ImageVector

// --- 底部导航标签 ---

internal data class Tab(val id: TabId, val labelRes: Int, val icon: ImageVector)
