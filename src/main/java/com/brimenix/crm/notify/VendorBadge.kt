/*
 * Sets the app's launcher badge by calling the change_badge method of each listed launcher
 * provider, passing the package, the launcher activity class and the count. The class is resolved
 * on every call, and nothing is sent if the app has no launcher activity. Each provider is called
 * in its own runCatching, so a missing provider does not stop the other.
 */
package com.brimenix.crm.notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * 华为/荣耀桌面角标：通过启动器的 badge ContentProvider 设置角标数量。
 *
 * 本类的 ContentProvider 调用不依赖通知通道。
 */
object VendorBadge {
    /**
     * Both URIs are called on every set. A URI with no matching provider fails silently.
     */
    private val badgeUris = listOf(
        "content://com.huawei.android.launcher.settings/badge/",
        "content://com.hihonor.android.launcher.settings/badge/",
    )

    /** 设置桌面角标数量；0 表示清除角标。 */
    fun set(context: Context, count: Int) {
        val className = launcherClassName(context) ?: return
        badgeUris.forEach { uri ->
            val bundle = Bundle().apply {
                putString("package", context.packageName)
                putString("class", className)
                putInt("badgenumber", count)
            }
            // Results and errors are discarded, so callers cannot tell whether the badge changed.
            runCatching {
                context.contentResolver.call(Uri.parse(uri), "change_badge", null, bundle)
            }
        }
    }

    /** 解析当前 App 的启动器 Activity 类名，角标接口需要 package+class。 */
    private fun launcherClassName(context: Context): String? {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
        // Returns null when no launcher activity resolves, which makes set return early.
        return context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    }
}
