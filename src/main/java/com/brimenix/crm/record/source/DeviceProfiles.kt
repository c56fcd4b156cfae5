/*
 * Picks a brand profile by substring matching on the fingerprint's searchText. resolve also saves
 * a SourceConfig snapshot whenever the stored one is missing or differs from what was detected.
 */
package com.brimenix.crm.record.source

import android.content.Context
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.SourceConfig

object DeviceProfiles {
    /**
     * This value is part of the refresh check, so raising it forces a re-save on the next resolve.
     */
    const val VERSION: Int = 1

    fun detect(): RecordingSourceProfile {
        val fp = DeviceDetector.detect()
        val t = fp.searchText

        // The first matching branch wins. For example, text containing both "huawei" and "honor"
        // gets the Huawei profile.
        return when {
            hasAny(t, "xiaomi", "redmi", "poco") -> DeviceProfileCatalog.xiaomi(fp)
            t.contains("huawei") -> DeviceProfileCatalog.huawei(fp)
            t.contains("honor") -> DeviceProfileCatalog.honor(fp)
            hasAny(t, "oppo", "realme", "oneplus", "one plus") -> DeviceProfileCatalog.oppo(fp)
            hasAny(t, "vivo", "iqoo") -> DeviceProfileCatalog.vivo(fp)
            t.contains("samsung") -> DeviceProfileCatalog.samsung(fp)
            else -> DeviceProfileCatalog.generic(fp)
        }
    }

    /**
     * 检测当前设备的录音目录配置；已保存的配置与检测结果不一致时重新保存。
     */
    fun resolve(context: Context): RecordingSourceProfile {
        val detected = detect()
        val cfg = Prefs.getSourceConfig(context)
        val needRefresh = cfg == null
            || cfg.profileId != detected.id
            || cfg.model != detected.model
            || cfg.version != VERSION
            || cfg.directories.toSet() != detected.directories.toSet()

        if (needRefresh) {
            Prefs.saveSourceConfig(
                context,
                SourceConfig(
                    profileId = detected.id,
                    brand = detected.brandLabel,
                    model = detected.model,
                    directories = detected.directories,
                    version = VERSION,
                ),
            )
        }
        // The detected profile is returned whether or not a save happened; the stored config is
        // never read back into the result.
        return detected
    }

    private fun hasAny(text: String, vararg values: String): Boolean =
        values.any { text.contains(it) }
}
