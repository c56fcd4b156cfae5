/*
 * Lists the runtime permissions the app depends on and checks whether they are granted. It picks
 * the audio-read permission by SDK level and treats all-files access as needed only from Android
 * 11 (R). essential() feeds essentialGranted(), and labels() reports the same checks plus
 * all-files access as text/granted pairs.
 */
package com.brimenix.crm.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

object Perms {
    /**
     * From Android 13 (TIRAMISU), reading audio files needs READ_MEDIA_AUDIO; older versions use
     * READ_EXTERNAL_STORAGE.
     */
    fun audioPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    fun has(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun essential(): Array<String> = arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        audioPermission()
    )

    fun essentialGranted(context: Context): Boolean = essential().all { has(context, it) }

    fun allFilesRequired(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * Below R this is always true, because no such grant exists to hold.
     */
    fun allFilesGranted(): Boolean =
        !allFilesRequired() || Environment.isExternalStorageManager()

    fun openAllFilesAccess(context: Context) {
        if (!allFilesRequired()) return
        val manageAllFiles = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            .setData(Uri.parse("package:${context.packageName}"))
        // If the per-app settings screen does not resolve, it falls back to the general all-files
        // access list.
        val target = if (context.packageManager.resolveActivity(manageAllFiles, 0) == null) {
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        } else {
            manageAllFiles
        }
        // Any launch failure is ignored, so granting has to be rechecked with allFilesGranted().
        runCatching { context.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Entries follow the order of essential(), and the all-files entry is added only from R
     * onward.
     */
    fun labels(context: Context): List<Pair<String, Boolean>> = buildList {
        add("拨打电话" to has(context, Manifest.permission.CALL_PHONE))
        add("监听通话状态" to has(context, Manifest.permission.READ_PHONE_STATE))
        add("读取系统录音" to has(context, audioPermission()))
        if (allFilesRequired()) add("所有文件访问" to allFilesGranted())
    }
}
