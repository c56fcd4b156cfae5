package com.brimenix.crm.record

import android.content.Context
import android.net.Uri
import com.brimenix.crm.call.CallSessionStore
import com.brimenix.crm.call.PendingCall
import com.brimenix.crm.call.PendingUpload
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.RecordingUploadApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通话结束后找到系统录音并上传到 CRM；失败的进入待重试队列，启动时 [retryPending] 重传。
 */
object RecordingAutoUploader {
    /** 轮询间隔；两次轮询文件大小不变视为系统已写完录音 */
    private const val POLL_MS = 1_500L
    /** 最多等约 60 秒 */
    private const val MAX_POLLS = 40
    /** 文件名时间只精确到秒，且各系统时钟不一，允许录音早于拨号时间一分钟 */
    private const val START_SLACK_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 通话上传与重试串行，避免同一文件传两次
    private val mutex = Mutex()

    fun onCallEnded(context: Context, call: PendingCall) {
        val app = context.applicationContext
        val endedAt = System.currentTimeMillis()
        scope.launch {
            val rec = awaitRecording(app, call, endedAt) ?: return@launch
            val item = PendingUpload(
                filePath = rec.playbackUri,
                fileName = rec.fileName,
                number = call.number,
                clueId = call.clueId,
                startMs = call.startMs,
                durationMs = rec.durationMs.takeIf { it > 0 } ?: (endedAt - call.startMs),
            )
            mutex.withLock {
                if (!upload(app, item)) CallSessionStore.addPending(app, item)
            }
        }
    }

    fun retryPending(context: Context) {
        val app = context.applicationContext
        scope.launch {
            mutex.withLock {
                for (item in CallSessionStore.pendingUploads(app)) {
                    if (CallSessionStore.isUploaded(app, item.fileName) || upload(app, item)) {
                        CallSessionStore.removePending(app, item.fileName)
                    }
                }
            }
        }
    }

    /** 取该号码（文件名不带号码时取通话期间开始的）、拨号之后开始、尚未上传的最新一条录音，等到它写完。 */
    private suspend fun awaitRecording(context: Context, call: PendingCall, endedAt: Long): RecordingInfo? {
        var lastUri: String? = null
        var lastSize = -1L
        repeat(MAX_POLLS) {
            val rec = RecordingRepository.list(context)
                .filter {
                    it.startedAt >= call.startMs - START_SLACK_MS &&
                        (sameNumber(it.number, call.number) ||
                            it.number.isEmpty() && it.startedAt <= endedAt + START_SLACK_MS) &&
                        !CallSessionStore.isUploaded(context, it.fileName)
                }
                .maxByOrNull { it.startedAt }
            if (rec != null) {
                val size = sizeOf(context, rec.playbackUri)
                if (rec.playbackUri == lastUri && size == lastSize && size > 0) return rec
                lastUri = rec.playbackUri
                lastSize = size
            }
            delay(POLL_MS)
        }
        return null
    }

    private suspend fun upload(context: Context, item: PendingUpload): Boolean {
        val session = Prefs.getSession(context) ?: return false
        val bytes = runCatching { open(context, item.filePath) }.getOrNull() ?: return false
        RecordingUploadApi.upload(
            session, context, bytes,
            fileName = item.fileName,
            clueId = item.clueId,
            mobile = item.number,
            callStartTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.startMs)),
            durationSeconds = item.durationMs / 1000,
        ) ?: return false
        CallSessionStore.markUploaded(context, item.fileName)
        return true
    }

    /** 号码只比数字，允许一方带国家码 */
    private fun sameNumber(a: String, b: String): Boolean {
        val x = a.filter(Char::isDigit)
        val y = b.filter(Char::isDigit)
        return x.isNotEmpty() && y.isNotEmpty() && (x.endsWith(y) || y.endsWith(x))
    }

    private fun isContent(uri: String) = uri.startsWith("content://")

    private fun sizeOf(context: Context, uri: String): Long = runCatching {
        if (isContent(uri)) {
            context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")?.use { it.length } ?: -1L
        } else {
            File(uri).length()
        }
    }.getOrDefault(-1L)

    private fun open(context: Context, uri: String): ByteArray? =
        if (isContent(uri)) {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
        } else {
            File(uri).readBytes()
        }
}
