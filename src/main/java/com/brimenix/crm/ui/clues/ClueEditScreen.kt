/*
 * Shows a form for creating a clue (clueId null) or editing one, first loading the province list
 * and, for an edit, the stored clue. The chosen province drives a second effect that fetches its
 * cities and tries to reselect the stored city. On save, the input is validated and the trimmed
 * fields are built into a JSON payload. ClueApi.save then runs on a coroutine, calling onSaved on
 * success or showing the returned message on failure.
 */
package com.brimenix.crm.ui.clues

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brimenix.crm.data.Clue
import com.brimenix.crm.data.Session
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.data.remote.ClueInfoResult
import com.brimenix.crm.data.remote.ClueSaveResult
import com.brimenix.crm.data.remote.CodeOption
import com.brimenix.crm.data.remote.OptionApi
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ClueEditScreen(
    session: Session,
    clueId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the clue as loaded; an edit reuses its mobile, custorId and cityId, none of which the
    // form exposes.
    var base by remember { mutableStateOf<Clue?>(null) }
    var studentName by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var alternate by remember { mutableStateOf("") }
    var wxCode by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var province by remember { mutableStateOf<CodeOption?>(null) }
    var city by remember { mutableStateOf<CodeOption?>(null) }
    var provinces by remember { mutableStateOf(emptyList<CodeOption>()) }
    var cities by remember { mutableStateOf(emptyList<CodeOption>()) }
    // Starts true only for an edit, so a new clue shows the form at once.
    var loading by remember { mutableStateOf(clueId != null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Provinces are fetched before the clue so the stored provinceId can be matched against the
    // loaded list.
    LaunchedEffect(clueId) {
        provinces = OptionApi.provinces(session, ctx)
        if (clueId != null) {
            when (val r = ClueApi.info(session, ctx, clueId)) {
                is ClueInfoResult.Success -> {
                    val c = r.clue; base = c
                    studentName = c.studentName
                    contact = c.contact
                    alternate = c.alternateMobile
                    wxCode = c.wxCode
                    remark = c.remark
                    // A provinceId with no matching option leaves province null, and then no
                    // cities are fetched.
                    province = provinces.firstOrNull { it.code == c.provinceId }
                }
                is ClueInfoResult.Failure -> error = r.message
            }
            // Cleared on failure too, so the form appears with the error instead of a spinner that
            // never ends.
            loading = false
        }
    }
    // A null or blank province code gives an empty city list without a call. City is then
    // rematched to base.cityId, so choosing another province normally clears it. For a new clue,
    // base is null, so only a city whose code is empty would match.
    LaunchedEffect(province?.code) {
        cities = province?.code?.takeIf { it.isNotBlank() }?.let { OptionApi.cities(session, ctx, it) } ?: emptyList()
        city = cities.firstOrNull { it.code == (base?.cityId ?: "") }
    }

    BackHandler(onBack = onBack)

    // Returns before the form is composed until the edit's clue load has finished.
    if (loading) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }

    ClueEditForm(
        title = if (clueId == null) "新增线索" else "编辑线索",
        studentName = studentName, onStudentNameChange = { studentName = it },
        contact = contact, onContactChange = { contact = it },
        alternate = alternate, onAlternateChange = { alternate = it },
        wxCode = wxCode, onWxChange = { wxCode = it },
        province = province, onProvinceChange = { province = it },
        city = city, onCityChange = { city = it },
        provinces = provinces, cities = cities,
        remark = remark, onRemarkChange = { remark = it },
        saving = saving, error = error,
        onBack = onBack,
        onSave = {
            when {
                // Checks run in order and only the first that fails sets error.
                studentName.isBlank() -> error = "请输入学生姓名"
                // An edit whose clue failed to load would send blanks over the stored clue.
                clueId != null && base == null -> error = "线索信息加载失败，请返回重试"
                // The alternate mobile is optional, but when given, its trimmed value must be 1,
                // then 3–9, then nine digits. For example, 13812345678 passes, while 12812345678
                // and 1381234567 fail.
                alternate.isNotBlank() &&
                    !alternate.trim().matches(Regex("^1[3-9]\\d{9}$")) -> error = "备用手机格式不正确"
                else -> {
                    // Clears the old error and sets saving before the request; saving is reset
                    // only on failure.
                    error = null; saving = true
                    // Province and ProvinceId both get the province code, and City and CityId both
                    // get the city code.
                    val data = JSONObject()
                        .put("StudentName", studentName.trim())
                        .put("Contact", contact.trim())
                        .put("AlternateMobile", alternate.trim())
                        .put("WxCode", wxCode.trim())
                        .put("Remark", remark.trim())
                        .put("Province", province?.code ?: "")
                        .put("ProvinceId", province?.code ?: "")
                        .put("City", city?.code ?: "")
                        .put("CityId", city?.code ?: "")
                        .put("Updated_By", session.userId)
                    // An edit sends its Id plus the loaded Mobile and CustorId. A new clue sends
                    // UserId, Created_By and an empty Mobile instead.
                    if (clueId != null) {
                        data.put("Id", clueId)
                            .put("Mobile", base?.mobile ?: "")
                            .put("CustorId", base?.custorId ?: "")
                    } else {
                        data.put("UserId", session.userId)
                            .put("Created_By", session.userId)
                            .put("Mobile", "")
                    }
                    // This scope belongs to the composition, so leaving the screen cancels a
                    // pending save.
                    scope.launch {
                        when (val r = ClueApi.save(session, ctx, data)) {
                            is ClueSaveResult.Success -> {
                                Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
                                onSaved()
                            }
                            is ClueSaveResult.Failure -> { saving = false; error = r.message }
                        }
                    }
                }
            }
        },
    )
}
