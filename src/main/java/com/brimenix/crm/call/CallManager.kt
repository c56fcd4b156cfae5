/*
 * Places a direct phone call and records it as the current call session, so the call-state
 * listener can later link the recording to clueId. It returns false on an empty number, on missing
 * CALL_PHONE permission, or when the call cannot be started.
 */
package com.brimenix.crm.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.brimenix.crm.util.Perms

object CallManager {
    fun dial(context: Context, rawNumber: String, clueId: String = ""): Boolean {
        // Keeps only digits and + * #, so "138-0000 1111" becomes "13800001111"; input with none
        // of these becomes empty.
        val number = rawNumber.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
        if (number.isEmpty()) return false
        if (!Perms.has(context, Manifest.permission.CALL_PHONE)) return false
        return try {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // The session is stored only after startActivity returns without throwing.
            CallSessionStore.startCall(context, number, clueId)
            true
        } catch (e: Throwable) {
            Toast.makeText(context, "无法发起通话", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
