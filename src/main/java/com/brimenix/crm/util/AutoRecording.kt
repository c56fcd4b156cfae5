/*
 * Opens the device's call-recording settings by trying a fixed list of vendor call-settings
 * activities in order, stopping at the first one that both resolves and launches.
 */
package com.brimenix.crm.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object AutoRecording {
    // Call settings screens of various vendors, tried in order
    private val candidates = listOf(
        ComponentName("com.android.phone", "com.samsung.telephonyui.activities.SamsungCallSettingsActivity"),
        ComponentName("com.android.phone", "com.android.phone.settings.CallSettingsActivity"),
        ComponentName("com.android.incallui", "com.android.incallui.settings.CallSettingsActivity"),
        ComponentName("com.android.dialer", "com.android.dialer.callrecord.CallRecordSettingActivity"),
        ComponentName("com.hihonor.contacts", "com.android.contacts.CallSettingsActivity"),
        ComponentName("com.huawei.contacts", "com.android.contacts.CallSettingsActivity"),
        ComponentName("com.android.phone", "com.android.phone.MiuiCallFeaturesSetting")
    )

    /**
     * Returns true as soon as one candidate opens, and false if none does.
     */
    fun openCallRecordingSettings(context: Context): Boolean {
        candidates.forEach { component ->
            val intent = Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any exception from the lookup counts as "cannot resolve" instead of propagating.
            val canResolve = runCatching { context.packageManager.resolveActivity(intent, 0) != null }.getOrDefault(false)
            // Resolving alone is not enough, because startActivity can still throw, so only a
            // launch without an exception ends the loop.
            if (canResolve && runCatching { context.startActivity(intent) }.isSuccess) return true
        }
        return false
    }
}
