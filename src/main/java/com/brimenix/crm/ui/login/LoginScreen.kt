/*
 * Renders the login form bound directly to a LoginViewModel: each text field reads a vm property
 * and writes every keystroke back to it, and the button calls vm.login with onLoggedIn. Error,
 * loading and captcha state also come from the vm, so the screen's only own state is the decoded
 * captcha bitmap. The first-composition effect asks for a captcha only when vm.captcha is null.
 * CaptchaImage decodes the vm's base64 text into a bitmap and calls refreshCaptcha when tapped.
 */
package com.brimenix.crm.ui.login

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brimenix.crm.R
import com.brimenix.crm.data.Session

/** 登录页：用户名、密码、验证码（点击图片换一张）。 */
@Composable
fun LoginScreen(vm: LoginViewModel = viewModel(), onLoggedIn: (Session) -> Unit) {
    // 退出登录后回到本页时换一张验证码（旧的已在登录时用掉）；首次进入时 init 的请求尚未返回，不会重复
    LaunchedEffect(Unit) { if (vm.captcha == null) vm.refreshCaptcha() }
    // The column scrolls so the form stays reachable when space is short; children are centred
    // with 10dp gaps.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(64.dp))
        Text("C端客户管理系统", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = vm.userName,
            onValueChange = { vm.userName = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The mask is visual only; vm.password keeps the typed text.
        OutlinedTextField(
            value = vm.password,
            onValueChange = { vm.password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The code field takes the width left after the 12dp spacer and the 120dp captcha box.
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = vm.code,
                onValueChange = { vm.code = it },
                label = { Text("验证码") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            CaptchaImage(vm.captcha, vm.captchaLoading, onClick = { vm.refreshCaptcha() })
        }
        // The error line appears between the fields and the button, and only while non-null.
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Disabled while vm.loading, so taps during a login attempt start no second one from here.
        Button(
            onClick = { vm.login(onLoggedIn) },
            enabled = !vm.loading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text(if (vm.loading) "登录中…" else "登录") }
    }
}

/** 验证码图片（base64 PNG）；加载中显示进度，取不到时提示点击重试。 */
@Composable
private fun CaptchaImage(base64: String?, loading: Boolean, onClick: () -> Unit) {
    // Keyed on base64, so decoding reruns only when the string changes, not on each recomposition;
    // null or undecodable text gives a null bitmap.
    val bitmap = remember(base64) {
        base64?.let { s ->
            runCatching {
                val bytes = Base64.decode(s, Base64.DEFAULT)
                // decodeByteArray returns null for bytes it cannot decode, and runCatching turns a
                // Base64 decode exception into null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Clip comes before background, so the fill is rounded; taps are ignored while loading.
    Box(
        Modifier.size(width = 120.dp, height = 56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Loading takes precedence over an existing bitmap, so the old image is hidden during a
        // refresh; the prompt text shows when there is no usable bitmap.
        when {
            loading -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            bitmap != null -> Image(bitmap, contentDescription = "验证码", modifier = Modifier.fillMaxSize())
            else -> Text("点击加载", style = MaterialTheme.typography.bodySmall)
        }
    }
}
