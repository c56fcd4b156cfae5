package com.brimenix.crm.ui.theme

import androidx.compose.material3.Typography

/** 使用 Material 默认字体规格。 */
val CrmTypography = Typography()
