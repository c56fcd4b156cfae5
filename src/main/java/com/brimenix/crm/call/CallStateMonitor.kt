/*
 * Registers one call-state listener for the life of the process and turns its state changes into
 * end-of-call handling. OFFHOOK marks the stored session as connected. A later IDLE, after an
 * OFFHOOK seen by this listener, takes the session, clears it and hands it to the recording
 * uploader. Android 12 (S) and later use TelephonyCallback, while older versions use
 * PhoneStateListener.
 */
package com.brimenix.crm.call

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.brimenix.crm.record.RecordingAutoUploader
import com.brimenix.crm.util.Perms

/** 通话状态 + 接通标记（监听常驻）。 */
object CallStateMonitor {
    /**
     * Prevents double registration when start is called again. It stays false while
     * READ_PHONE_STATE is missing, so a later start can retry.
     */
    private var registered = false
    private var inCall = false
    /**
     * Holds the registered callback or listener in a field for as long as the process lives.
     */
    private var holder: Any? = null

    fun start(context: Context) {
        if (registered) return
        if (!Perms.has(context, Manifest.permission.READ_PHONE_STATE)) return
        val app = context.applicationContext
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : android.telephony.TelephonyCallback(),
                android.telephony.TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = handle(app, state)
            }
            // Callbacks in this branch run on the main executor, so handle reads and writes inCall
            // on the main thread.
            tm.registerTelephonyCallback(app.mainExecutor, callback)
            holder = callback
        } else {
            val listener = object : android.telephony.PhoneStateListener() {
                @Deprecated("API 抽象")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) = handle(app, state)
            }
            tm.listen(listener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
            holder = listener
        }
        registered = true
    }

    private fun handle(context: Context, state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                inCall = true
                CallSessionStore.markOffhook(context)
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // An IDLE without a prior OFFHOOK, such as the end of an unanswered ring or the
                // initial state report, is ignored.
                if (!inCall) return
                inCall = false
                val session = CallSessionStore.pendingCall(context) ?: return
                // Cleared before handing off, so a repeated IDLE cannot deliver the same session
                // twice.
                CallSessionStore.clearCall(context)
                RecordingAutoUploader.onCallEnded(context, session)
            }
        }
    }
}
