/*
 * Builds a RecordingSourceProfile for one phone brand family from a DeviceFingerprint. Each public
 * brand function chooses a display label, candidate recording directories relative to the storage
 * root, and the steps for turning on auto-recording, then passes them to build. build replaces the
 * directories when the model has an override and adds the shared audio extension set and a true
 * systemNeedsNoPermission flag. Only generic passes a warning; every other profile gets an empty
 * one.
 */
package com.brimenix.crm.record.source

internal object DeviceProfileCatalog {
    /**
     * Every profile receives this same set as its audioExtensions.
     */
    private val commonAudio = setOf("m4a", "mp3", "amr", "aac", "wav", "3gp", "ogg", "opus")

    /**
     * Keys are matched against the uppercased model, so they must be written in uppercase. A match
     * replaces the brand's whole directory list instead of adding to it.
     */
    private val modelOverrides = mapOf(
        "2410DPN6CC" to listOf("MIUI/sound_recorder/call_rec"),
    )

    fun xiaomi(fp: DeviceFingerprint): RecordingSourceProfile {
        // The checks run in order, and anything that matches neither falls back to the Xiaomi
        // label. The id stays "xiaomi" for all three labels.
        val brand = when {
            fp.searchText.contains("redmi") -> "红米 Redmi"
            fp.searchText.contains("poco") -> "POCO"
            else -> "小米 Xiaomi"
        }
        return build(
            id = "xiaomi",
            brand = brand,
            fp = fp,
            baseDirs = listOf("MIUI/sound_recorder/call_rec", "Recordings/Call", "Sounds/CallRecord"),
            steps = "打开“电话” → 右上角“设置” → 通话录音 → 开启“自动录音”，选择“所有通话”",
        )
    }

    fun huawei(fp: DeviceFingerprint): RecordingSourceProfile = build(
        id = "huawei",
        brand = "华为 Huawei",
        fp = fp,
        baseDirs = listOf("Sounds/CallRecord", "Recordings/Call", "record", "recordings"),
        steps = "打开“电话” → 右上角“⋮” → 设置 → 开启“通话自动录音”",
    )

    fun honor(fp: DeviceFingerprint): RecordingSourceProfile = build(
        id = "honor",
        brand = "荣耀 Honor",
        fp = fp,
        baseDirs = listOf("Sounds/CallRecord", "Recordings/Call", "record", "recordings"),
        steps = "打开“电话” → 右上角“⋮” → 设置 → 开启“通话自动录音”",
    )

    fun oppo(fp: DeviceFingerprint): RecordingSourceProfile {
        // realme is checked before OnePlus, and the spaced spelling "one plus" also selects
        // OnePlus.
        val brand = when {
            fp.searchText.contains("realme") -> "真我 realme"
            fp.searchText.contains("oneplus") || fp.searchText.contains("one plus") -> "一加 OnePlus"
            else -> "OPPO"
        }
        return build(
            id = "oppo",
            brand = brand,
            fp = fp,
            baseDirs = listOf("Recordings/Call", "OPPO录音/通话录音", "Music/Recordings", "Recordings"),
            steps = "打开“电话” → 右上角“⋮” → 设置 → 通话录音 → 开启自动录音",
        )
    }

    fun vivo(fp: DeviceFingerprint): RecordingSourceProfile = build(
        id = "vivo",
        brand = "vivo / iQOO",
        fp = fp,
        baseDirs = listOf("Recordings/Record/Call", "record/call", "Recordings/Call"),
        steps = "打开“电话” → 右上角“⋮” → 设置 → 通话录音 → 开启自动录音",
    )

    fun samsung(fp: DeviceFingerprint): RecordingSourceProfile = build(
        id = "samsung",
        brand = "三星 Samsung",
        fp = fp,
        baseDirs = listOf("Recordings/Call", "Sounds", "Call"),
        steps = "打开“电话” → 右上角“⋮” → 设置 → 录制通话 → 开启自动录制；部分地区的三星固件没有该选项，只能在通话中手动点“录制”",
    )

    /**
     * Only this profile sets a non-empty warning.
     */
    fun generic(fp: DeviceFingerprint): RecordingSourceProfile = build(
        id = "generic",
        brand = "其他品牌",
        fp = fp,
        baseDirs = listOf("Recordings/Call", "Sounds/CallRecord", "record/call", "Call"),
        steps = "请在系统“电话”设置中查找“通话录音/自动录音”并开启，路径可能因系统而异",
        extraWarning = "当前品牌未加入专门适配表，将按通用目录扫描；若未发现录音请反馈机型。",
    )

    private fun build(
        id: String,
        brand: String,
        fp: DeviceFingerprint,
        baseDirs: List<String>,
        steps: String,
        extraWarning: String = "",
    ): RecordingSourceProfile {
        // 个别机型的录音目录与品牌默认目录不同，按型号覆盖
        val dirs = modelOverrides[fp.model.uppercase()] ?: baseDirs
        return RecordingSourceProfile(
            id = id,
            brandLabel = brand,
            model = fp.model,
            romLabel = fp.romLabel,
            androidVersion = fp.androidVersion,
            directories = dirs,
            audioExtensions = commonAudio,
            enableSteps = steps,
            systemNeedsNoPermission = true,
            warning = extraWarning,
        )
    }
}
