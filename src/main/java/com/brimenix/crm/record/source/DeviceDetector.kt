/*
 * Builds a device fingerprint from Build fields and picks a ROM label. It matches the lowercased
 * manufacturer against vendor keywords, then reads vendor system properties through SystemProps,
 * adding a version when one is found.
 */
package com.brimenix.crm.record.source

import android.os.Build

/** 采集设备指纹（从 Build 信息和系统属性组装） */
object DeviceDetector {

    fun detect(): DeviceFingerprint {
        // A blank manufacturer falls back to brand, and a blank brand falls back to manufacturer,
        // so both are empty only when both Build fields are blank.
        val manufacturer = Build.MANUFACTURER.orEmpty().ifBlank { Build.BRAND.orEmpty() }
        val brand = Build.BRAND.orEmpty().ifBlank { manufacturer }
        return DeviceFingerprint(
            manufacturer  = manufacturer,
            brand         = brand,
            model         = Build.MODEL.orEmpty(),
            androidVersion = "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）",
            romLabel      = detectRom(manufacturer),
        )
    }

    /** 厂商 → 人话 ROM 名；带版本号就一并展示 */
    private fun detectRom(manufacturer: String): String {
        val m = manufacturer.lowercase()
        // The first matching branch wins, and matching is by substring. Each vendor branch tries
        // its properties in order and uses a fixed label when all return null.
        return when {
            m.hasAny("xiaomi", "redmi", "poco") -> xiaomiRom()
            m.contains("huawei") -> {
                // The Harmony property is preferred over EMUI, so a device reporting both is
                // labelled HarmonyOS.
                SystemProps.get("ro.build.harmony.version")?.let { "HarmonyOS $it" }
                    ?: SystemProps.get("ro.build.version.emui")?.let { "EMUI $it" }
                    ?: "HarmonyOS / EMUI"
            }
            m.contains("honor") ->
                SystemProps.get("ro.build.version.magic")?.let { "MagicOS $it" } ?: "MagicOS"
            m.hasAny("oppo", "realme", "oneplus") ->
                SystemProps.get("ro.build.version.opporom")?.let { "ColorOS $it" } ?: "ColorOS"
            m.hasAny("vivo", "iqoo") ->
                SystemProps.get("ro.vivo.os.version")?.let { "OriginOS $it" } ?: "OriginOS"
            // Samsung gets a fixed label with no version.
            m.contains("samsung") -> "One UI"
            else -> Build.DISPLAY?.takeIf { it.isNotBlank() } ?: "Android 系统"
        }
    }

    /**
     * The HyperOS property is tried before the MIUI one.
     */
    private fun xiaomiRom(): String =
        SystemProps.get("ro.mi.os.version.name")?.let { "HyperOS $it" }
            ?: SystemProps.get("ro.miui.ui.version.name")?.let { "MIUI $it" }
            ?: "MIUI / HyperOS"

    /**
     * True when any key is a substring, so "redmi" matches inside a longer manufacturer name.
     */
    private fun String.hasAny(vararg keys: String) = keys.any { this.contains(it) }
}
