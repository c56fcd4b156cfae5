/*
 * Returns a callback that places a phone call for a number and clue id through CallManager. A
 * blank number only shows a toast. If the CALL_PHONE permission is already held, it dials at once.
 * Otherwise the pair waits in remembered state while the system permission dialog runs: a grant
 * dials it and a denial shows a toast. A dial that CallManager rejects also ends in a toast.
 */
package com.brimenix.crm.ui.components

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.brimenix.crm.call.CallManager
import com.brimenix.crm.util.Perms

/** 点击回拨：走系统拨号，没有电话权限时先申请，授权后再拨。 */
@Composable
fun rememberCallLauncher(): (number: String, clueId: String) -> Unit {
    val context = LocalContext.current
    // Holds the one call waiting on the permission result; a second request made before the result
    // arrives replaces the first.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }

    fun dial(number: String, clueId: String) {
        if (!CallManager.dial(context, number, clueId)) {
            Toast.makeText(context, "号码无效或无法发起通话", Toast.LENGTH_SHORT).show()
        }
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val p = pending
        // Cleared before acting, so a later permission result cannot redial the same number.
        pending = null
        when {
            // A grant that arrives with nothing pending does nothing.
            granted && p != null -> dial(p.first, p.second)
            !granted -> Toast.makeText(context, "需要电话权限才能拨号", Toast.LENGTH_SHORT).show()
        }
    }

    fun place(number: String, clueId: String) {
        when {
            number.isBlank() -> Toast.makeText(context, "该记录没有手机号", Toast.LENGTH_SHORT).show()
            Perms.has(context, Manifest.permission.CALL_PHONE) -> dial(number, clueId)
            else -> {
                pending = number to clueId
                permLauncher.launch(Manifest.permission.CALL_PHONE)
            }
        }
    }

    return ::place
}
