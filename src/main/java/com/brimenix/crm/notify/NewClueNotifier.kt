/*
 * Posts three kinds of notification (new clues, duplicate-clue messages and a test) on one shared
 * high-importance channel. Each attempt, whether sent, skipped or failed, is saved as a
 * timestamped line through Prefs.saveLastNotify. After posting, the launcher badge is set through
 * VendorBadge to a combined total: the count passed in plus the other category's count stored in
 * Prefs. The clear methods cancel by fixed ID and recompute the badge from Prefs. Each kind uses
 * its own fixed notification ID, so a new post replaces the previous one of that kind instead of
 * stacking.
 */
package com.brimenix.crm.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.brimenix.crm.MainActivity
import com.brimenix.crm.R
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.util.Perms

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 新线索通知：标题只显示「有新线索」，正文列出线索详情。
 * 通知角标按状态叠加——新线索 + 消息未读一起显示总数，并通过 [VendorBadge] 同步到桌面角标。
 */
object NewClueNotifier {
    /**
     * These IDs are what clear, clearMessages, clearTest and isShown cancel or look up, so each
     * must stay distinct from the others.
     */
    private const val NOTIFICATION_ID = 1001
    private const val TEST_NOTIFICATION_ID = 1002
    private const val MESSAGE_NOTIFICATION_ID = 1004
    private const val CHANNEL_NAME = "新线索提醒"

    /**
     * 确保通道存在且重要性达标（IMPORTANCE_HIGH=4）。
     * 已有通道的重要性被调低时，换新 ID 重建通道并保存。
     */
    private fun ensureChannel(context: Context): String {
        // Without a NotificationManager, nothing is checked or created, and the stored ID is
        // returned unchanged.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return Prefs.notifyChannelId(context)
        val id = Prefs.notifyChannelId(context)
        val existing = nm.getNotificationChannel(id)
        if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH) {
            return id
        }
        // Re-creating a channel under an existing ID does not raise an importance the user has
        // lowered. So a fresh ID is built and saved, and later calls, including channelBlocked,
        // read this new channel.
        if (existing != null && existing.importance < NotificationManager.IMPORTANCE_HIGH) {
            val newId = "new_clues_v" + System.currentTimeMillis()
            val ch = NotificationChannel(newId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "有新线索分配到当前账号时提醒"
                setShowBadge(true)
            }
            nm.createNotificationChannel(ch)
            Prefs.setNotifyChannelId(context, newId)
            return newId
        }
        // No channel exists under the stored ID yet, so it is created under that ID and Prefs is
        // left as it is.
        val ch = NotificationChannel(id, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "有新线索分配到当前账号时提醒"
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
        return id
    }

    /** 系统是否允许发通知（总开关）。 */
    fun notificationsEnabled(context: Context): Boolean = runCatching {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }.getOrDefault(false)

    /** [NewClueNotifier] 使用的通道是否被关闭（重要性低于高）。 */
    fun channelBlocked(context: Context): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        val ch = nm.getNotificationChannel(Prefs.notifyChannelId(context)) ?: return false
        return ch.importance < NotificationManager.IMPORTANCE_HIGH
    }

    /**
     * Used on the skip paths, where nothing was posted. It prefixes the message with the HH:mm:ss
     * time.
     */
    private fun record(context: Context, message: String) {
        Prefs.saveLastNotify(context, "${timeText()} $message")
    }

    /**
     * Returns true only if notify did not throw. It returns false without posting when the Android
     * 13+ permission is missing or the global switch is off, recording the backlog count either
     * way.
     */
    fun show(context: Context, count: Int, detail: String = ""): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33) onward, so older
        // versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Perms.has(context, Manifest.permission.POST_NOTIFICATIONS)) {
            record(context, "未发送：通知权限未开启（积压 $count 条新线索）")
            return false
        }
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) {
            record(context, "未发送：系统通知总开关已关闭（积压 $count 条新线索）")
            return false
        }

        // The channel is checked or re-created only after both checks pass.
        val channelId = ensureChannel(context)
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one.
        // The extra asks it to open the clue list.
        val tap = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_CLUES, true)
        }
        // Extras are ignored when matching PendingIntents, so the two intents here differ only by
        // request code. Using 0 here and 1 in showMessage keeps FLAG_UPDATE_CURRENT from replacing
        // this intent's EXTRA_OPEN_CLUES with showMessage's extras.
        val deepLink = PendingIntent.getActivity(
            context, 0, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A blank detail falls back to a summary; for example, count 3 gives "共 3 条新线索待查看".
        val body = detail.ifBlank { "共 $count 条新线索待查看" }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_clue)
            .setContentTitle("有新线索")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(deepLink)
            .build()

        // A thrown notify becomes a recorded failure instead of a crash. The badge is still
        // updated afterwards.
        val result = runCatching { nm.notify(NOTIFICATION_ID, notification) }
        Prefs.saveLastNotify(
            context,
            "${timeText()} ${
                if (result.isSuccess) "已发送新线索通知（$count 条）"
                else "通知发送失败：${result.exceptionOrNull()?.message}"
            }",
        )
        // 叠加消息未读数到角标
        val msgCount = Prefs.messageUnread(context)
        // For example, 3 new clues and 2 stored unread messages give a badge of 5.
        VendorBadge.set(context, count + msgCount)
        return result.isSuccess
    }

    /** 重复线索消息通知 — 标题固定为「重复线索提醒」，点击打开主界面。 */
    fun showMessage(context: Context, count: Int, detail: String = ""): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Perms.has(context, Manifest.permission.POST_NOTIFICATIONS)) {
            record(context, "未发送：通知权限未开启（积压 $count 条重复线索消息）")
            return false
        }
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) {
            record(context, "未发送：系统通知总开关已关闭（积压 $count 条重复线索消息）")
            return false
        }

        val channelId = ensureChannel(context)
        val tap = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // This uses a separate request code from show's, so this extra-less intent never
        // overwrites the clue-list intent.
        val deepLink = PendingIntent.getActivity(
            context, 1, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val body = detail.ifBlank { "共 $count 条重复线索消息" }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_clue)
            .setContentTitle("重复线索提醒")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(deepLink)
            .build()

        // A separate ID keeps this from replacing the new-clue notification.
        val result = runCatching { nm.notify(MESSAGE_NOTIFICATION_ID, notification) }
        Prefs.saveLastNotify(
            context,
            "${timeText()} ${
                if (result.isSuccess) "已发送重复线索提醒（$count 条）"
                else "重复线索提醒发送失败：${result.exceptionOrNull()?.message}"
            }",
        )
        // 叠加线索+消息未读总数到角标
        VendorBadge.set(context, Prefs.pendingNewClues(context) + count)
        return result.isSuccess
    }

    /**
     * Only the new-clue ID is looked for among this app's active notifications. Any exception
     * reads as not shown.
     */
    fun isShown(context: Context): Boolean = runCatching {
        val nm = NotificationManagerCompat.from(context)
        nm.activeNotifications.any { it.id == NOTIFICATION_ID }
    }.getOrDefault(false)

    /**
     * Runs ensureChannel before the permission check, so the channel can be created even when
     * nothing is posted. It skips the global-switch check, sets no tap action, and overwrites the
     * badge with 1 until clearTest or another badge update.
     */
    fun showTest(context: Context) {
        val channelId = ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Perms.has(context, Manifest.permission.POST_NOTIFICATIONS)) return
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_clue)
            .setContentTitle("测试通知")
            .setContentText("新线索提醒已开启，桌面角标会显示新线索数量")
            .setNumber(1)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        val result = runCatching { NotificationManagerCompat.from(context).notify(TEST_NOTIFICATION_ID, notification) }
        Prefs.saveLastNotify(
            context,
            "${timeText()} ${
                if (result.isSuccess) "已发送测试通知"
                else "测试通知发送失败：${result.exceptionOrNull()?.message}"
            }",
        )
        // 测试时角标显示 1
        VendorBadge.set(context, 1)
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun timeText(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    /** 取消全部通知并清除角标。 */
    fun clear(context: Context) {
        // One runCatching wraps all three cancels, so an exception skips the remaining ones. The
        // badge is reset to 0 either way.
        runCatching {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            NotificationManagerCompat.from(context).cancel(TEST_NOTIFICATION_ID)
            NotificationManagerCompat.from(context).cancel(MESSAGE_NOTIFICATION_ID)
        }
        VendorBadge.set(context, 0)
    }

    /** 清除重复线索消息通知 — 角标恢复到线索数。 */
    fun clearMessages(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(MESSAGE_NOTIFICATION_ID)
        }
        // Only pendingNewClues is used, and the stored messageUnread value is not changed here.
        VendorBadge.set(context, Prefs.pendingNewClues(context))
    }

    /** 清除测试通知 — 角标恢复到线索+消息总数。 */
    fun clearTest(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(TEST_NOTIFICATION_ID)
        }
        VendorBadge.set(context, Prefs.pendingNewClues(context) + Prefs.messageUnread(context))
    }
}
