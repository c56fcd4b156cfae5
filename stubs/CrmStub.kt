// 公司 CRM 服务器的替身（stand-in）：真正的服务器在这里拿不到。测试和启动命令在进程内运行它，
// HTTPS 监听 127.0.0.1:443（证书和 hosts 文件由构建生成），数据在内存里，种子来自 stubs/crm-data.json。
package com.brimenix.crm.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

object CrmStub {
    private const val SIGN_KEY = "brimenix-crm-mobile-2024"
    private const val SERVER_PROP = "crm.stub.server"

    private class Req(val ex: HttpExchange, val raw: ByteArray) {
        val json: JSONObject = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        val data: JSONObject get() = json.optJSONObject("data") ?: JSONObject()
        var user = JSONObject()
        val me get() = user.s("Id")
    }
    private class Unauthorized : Exception()
    private class Tok(val userId: String) { var expired = false }

    private var server: HttpServer? = null
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private val tokens = HashMap<String, Tok>()
    private val captchas = HashMap<String, String>()
    private val files = HashMap<String, ByteArray>()
    private val log = ArrayList<String>()

    @Volatile var lastCaptchaCode: String? = null
    @Volatile var refuseUploads = 0
    /** 服务器时钟比手机快的毫秒数，用来模拟手机时间不准（签名时间戳过期）。 */
    @Volatile var clockSkewMillis = 0L
    val requests: List<String> get() = synchronized(this) { log.toList() }

    /** 启动（幂等）。同一 JVM 里另一个类加载器（另一个 Robolectric 沙箱）启动的实例会被接管。 */
    @Synchronized fun start() {
        if (server != null) return
        (System.getProperties()[SERVER_PROP] as? HttpServer)?.stop(0)
        System.setProperty("java.awt.headless", "true")
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("crm.stub.keystore") ?: "target/net/server.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "crm-stub").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        System.getProperties()[SERVER_PROP] = s
        server = s
        if (tables.isEmpty()) reset()
    }

    /** 重新载入种子数据，忘掉 token、验证码、上传的文件和开关。 */
    @Synchronized fun reset() {
        val seed = JSONObject(CrmStub::class.java.getResourceAsStream("/crm-data.json")!!.reader(Charsets.UTF_8).readText())
        tables.clear()
        for (name in seed.keys()) {
            val arr = seed.opt(name) as? JSONArray ?: continue
            tables[name] = MutableList(arr.length()) { resolveDates(arr.getJSONObject(it)) as JSONObject }
        }
        tokens.clear(); captchas.clear(); files.clear(); log.clear()
        lastCaptchaCode = null; refuseUploads = 0; clockSkewMillis = 0
        for (r in table("CallRecord")) if (r.s("RecordingUrl").isNotBlank()) files[r.s("RecordingUrl")] = wav()
    }

    @Synchronized fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }

    /** 像登录那样给用户发一个 token。 */
    @Synchronized fun issueToken(userName: String): String =
        issue(table("User").first { it.s("UserName") == userName }.s("Id"))

    /** 已发出的 token 从此都答 401（RefreshToken 仍然能换新的）。 */
    @Synchronized fun expireTokens() = tokens.values.forEach { it.expired = true }

    private fun issue(userId: String): String {
        val token = "tk" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = Tok(userId)
        return token
    }

    // ---------------- 分发 ----------------

    private val routes: Map<String, (Req) -> JSONObject> = mapOf(
        "POST crm.example/api/CompanyUserInfo/Captcha" to ::captcha,
        "POST crm.example/api/CompanyUserInfo/Login" to ::login,
        "POST crm.example/api/CompanyUserInfo/RefreshToken" to ::refresh,
        "POST crm.example/api/CompanyUserInfo/Info" to { r -> find("User", r.json.s("Id").ifBlank { r.me })?.let { ok(userInfo(it)) } ?: fail(1, "用户不存在") },
        "POST api.example/api/Clue/List" to { r -> page(r, table("Clue").filter { it.s("UserId") == r.data.s("UserId").ifBlank { r.me } }.sortedByDescending { it.s("Created_Time") }.map(::clueView)) },
        "POST api.example/api/Clue/Info" to { r -> find("Clue", r.json.s("Id"))?.let { ok(clueView(it)) } ?: fail(1, "线索不存在") },
        "PUT api.example/api/Clue/Update" to ::saveClue,
        "POST service.example/api/ClueLog/List" to ::logs,
        "PUT service.example/api/ClueLog/Update" to ::saveLog,
        "POST api.example/api/CallRecord/List" to { r -> page(r, table("CallRecord").filter { it.s("UserId") == r.me && (r.data.s("ClueId").isBlank() || it.s("ClueId") == r.data.s("ClueId")) }.sortedByDescending { it.s("CallStartTime") }.map(::recordView)) },
        "PUT api.example/api/CallRecord/Update" to ::saveRecord,
        "POST api.example/api/CallRecord/Upload" to ::upload,
        "POST server.example/api/ChannelStaff/List" to { r -> page(r, table("ChannelStaff").filter { inChannel(r, it) && (!r.data.has("IsLeave") || it.optBoolean("IsLeave") == r.data.optBoolean("IsLeave")) }) },
        "PUT server.example/api/ChannelStaff/SetLeave" to ::setLeave,
        "POST service.example/api/ClueMessage/List" to { r -> page(r, myMessages(r).sortedByDescending { it.s("Created_Time") }) },
        "POST service.example/api/ClueMessage/UnreadCount" to { r -> ok(myMessages(r).count { !it.optBoolean("IsRead") }) },
        "POST service.example/api/ClueMessage/Read" to { r -> myMessages(r).firstOrNull { it.s("Id") == r.json.s("Id") }?.let { it.put("IsRead", true); ok() } ?: fail(1, "消息不存在") },
        "POST service.example/api/ClueMessage/ReadAll" to { r -> ok(myMessages(r).onEach { it.put("IsRead", true) }.size) },
        "POST crm.example/api/ClueIntention/List" to options("ClueIntention"),
        "POST crm.example/api/ClueStatus/List" to options("ClueStatus"),
        "POST crm.example/api/ClueProject/List" to options("ClueProject"),
        "POST crm.example/api/FixedProvince/List" to options("FixedProvince"),
        "POST crm.example/api/FixedCity/List" to options("FixedCity"),
        "POST crm.example/api/TodayTask/List" to ::todayTasks,
        "POST backend.example/api/WeComGroup/MemberList" to ::weComGroups,
    )
    private val withoutBearer = setOf("/api/CompanyUserInfo/Captcha", "/api/CompanyUserInfo/Login", "/api/CompanyUserInfo/RefreshToken")

    private fun handle(ex: HttpExchange) = synchronized(this) {
        try {
            val raw = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            log += "${ex.requestMethod} $path"
            if (ex.requestMethod == "GET" && host == "media.example") {
                val bytes = files[path] ?: return@synchronized send(ex, 404, ByteArray(0), "text/plain")
                return@synchronized send(ex, 200, bytes, if (path.endsWith(".wav")) "audio/wav" else "application/octet-stream")
            }
            val route = routes["${ex.requestMethod} $host$path"] ?: return@synchronized reply(ex, 404, fail(404, "接口不存在"))
            if (!signed(ex, path)) return@synchronized reply(ex, 200, fail(402, "签名校验失败"))
            val req = Req(ex, raw)
            if (path !in withoutBearer) {
                val tok = tokens[bearer(ex)]?.takeIf { !it.expired } ?: return@synchronized reply(ex, 401, fail(401, "登录已过期"))
                req.user = find("User", tok.userId)!!
            }
            reply(ex, 200, route(req))
        } catch (e: Unauthorized) {
            reply(ex, 401, fail(401, "登录已过期"))
        } catch (e: Exception) {
            reply(ex, 500, fail(500, e.toString()))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) = send(ex, status, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun signed(ex: HttpExchange, path: String): Boolean {
        val ts = ex.requestHeaders.getFirst("X-Timestamp") ?: return false
        if (abs(System.currentTimeMillis() + clockSkewMillis - (ts.toLongOrNull() ?: return false)) > 5 * 60_000) return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGN_KEY.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("${ex.requestMethod}\n$path\n$ts".toByteArray()).joinToString("") { "%02x".format(it) }
        return ex.requestHeaders.getFirst("X-Sign") == expected
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun cookie(ex: HttpExchange) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("CRMSESSION=") }?.substringAfter('=')

    // ---------------- 账号 ----------------

    private fun captcha(r: Req): JSONObject {
        val code = (1..4).map { (0..9).random() }.joinToString("")
        val id = cookie(r.ex) ?: UUID.randomUUID().toString()
        captchas[id] = code
        lastCaptchaCode = code
        r.ex.responseHeaders.add("Set-Cookie", "CRMSESSION=$id; Path=/")
        return ok(Base64.getEncoder().encodeToString(png(code)))
    }

    private fun login(r: Req): JSONObject {
        val expected = cookie(r.ex)?.let { captchas.remove(it) }   // 验证码只能用一次
        if (expected == null || !expected.equals(r.json.s("Code").trim(), ignoreCase = true)) return fail(1, "验证码错误")
        val u = table("User").firstOrNull { it.s("UserName") == r.json.s("UserName") && it.s("Password") == r.json.s("Password") }
            ?: return fail(-1, "用户名或密码错误")
        return ok(userInfo(u).put("Token", issue(u.s("Id"))))
    }

    private fun refresh(r: Req): JSONObject {
        val old = tokens[bearer(r.ex)] ?: throw Unauthorized()
        old.expired = true
        return ok(issue(old.userId))
    }

    private fun userInfo(u: JSONObject) = JSONObject().put("Id", u.get("Id")).put("UserName", u.s("UserName"))
        .put("RealName", u.s("RealName")).put("Mobile", u.s("Mobile")).put("AdminRole", u.get("AdminRole"))

    // ---------------- 线索与回访 ----------------

    private fun clueView(c: JSONObject) = copy(c)
        .put("StatusName", nameOf("ClueStatus", c.s("StatusId"), "StatusName"))
        .put("IntentionName", nameOf("ClueIntention", c.s("IntentionId"), "Name"))
        .put("CustorName", nameOf("User", c.s("CustorId"), "RealName"))
        .put("UserName", nameOf("User", c.s("UserId"), "RealName"))
        .put("Created_ByName", nameOf("User", c.s("Created_By"), "RealName"))
        .put("IntendedProjectsName", projectNames(c.s("IntendedProjects")))
        .put("SuccessProjectName", projectNames(c.s("SuccessProject")))
        .put("ProvinceName", table("FixedProvince").firstOrNull { it.s("ProCode") == c.s("ProvinceId") }?.s("ProName").orEmpty())
        .put("CityName", table("FixedCity").firstOrNull { it.s("CityCode") == c.s("CityId") }?.s("CityName").orEmpty())

    private fun saveClue(r: Req): JSONObject {
        val b = r.json
        if (b.s("StudentName").isBlank()) return fail(1, "学生姓名不能为空")
        val clue = if (b.s("Id").isNotBlank()) find("Clue", b.s("Id")) ?: return fail(1, "线索不存在")
        else JSONObject().put("Id", nextId("Clue")).put("UserId", b.s("UserId").ifBlank { r.me })
            .put("CustorId", b.s("UserId").ifBlank { r.me }).put("Created_By", b.s("Created_By").ifBlank { r.me })
            .put("Created_Time", now()).also { table("Clue") += it }
        for (k in listOf("StudentName", "Contact", "Mobile", "AlternateMobile", "WxCode", "Remark", "ProvinceId", "CityId", "CustorId", "Updated_By"))
            if (b.has(k)) clue.put(k, b.s(k).trim())
        return ok(clue.get("Id"))
    }

    private fun logs(r: Req): JSONObject {
        val clueId = r.data.s("ClueId")
        val by = r.data.s("Updated_By").ifBlank { if (clueId.isBlank()) r.me else "" }
        val rows = table("ClueLog").filter { (clueId.isBlank() || it.s("ClueId") == clueId) && (by.isBlank() || it.s("Updated_By") == by) }
        return page(r, rows.sortedByDescending { it.s("Created_Time") }.map { l ->
            val c = find("Clue", l.s("ClueId")) ?: JSONObject()
            copy(l).put("IntentionName", nameOf("ClueIntention", l.s("IntentionId"), "Name"))
                .put("StatusName", nameOf("ClueStatus", l.s("StatusId"), "StatusName"))
                .put("SuccessProjectName", projectNames(l.s("SuccessProject")))
                .put("Updated_ByName", nameOf("User", l.s("Updated_By"), "RealName"))
                .put("ClueName", c.s("StudentName")).put("Mobile", c.s("Mobile"))
                .put("IntendedProjectsName", projectNames(c.s("IntendedProjects")))
        })
    }

    /** 新增回访：记一条日志，并把意向、状态、成单项目、下次回访日期写回线索；当天待办转为已完成。 */
    private fun saveLog(r: Req): JSONObject {
        val b = r.json
        val clue = find("Clue", b.s("ClueId")) ?: return fail(1, "线索不存在")
        val log = JSONObject().put("Id", nextId("ClueLog")).put("ClueId", clue.get("Id")).put("RecordType", "")
            .put("Updated_By", b.s("Updated_By").ifBlank { r.me }).put("Created_Time", now())
        for (k in listOf("IntentionId", "StatusId", "SuccessProject", "FollowDate", "TxtContent")) log.put(k, b.s(k))
        table("ClueLog") += log
        for (k in listOf("IntentionId", "StatusId", "SuccessProject", "FollowDate")) if (b.s(k).isNotBlank()) clue.put(k, b.s(k))
        table("TodayTask").filter { it.s("ClueId") == clue.s("Id") && it.s("TaskType") == "pending" }.forEach { it.put("TaskType", "done") }
        return ok(log.get("Id"))
    }

    private fun todayTasks(r: Req): JSONObject {
        val uid = r.data.s("UserId").ifBlank { r.me }
        val type = r.data.s("TaskType")
        val today = LocalDate.now()
        val rows = table("TodayTask").filter { it.s("UserId") == uid && it.s("TaskDate") == today.toString() && (type.isBlank() || it.s("TaskType") == type) }
        return page(r, rows.map { t ->
            val c = find("Clue", t.s("ClueId"))?.let(::clueView) ?: JSONObject()
            val v = copy(t)
            for (k in listOf("StudentName", "Contact", "Mobile", "CustorName", "StatusName", "IntentionName")) v.put(k, c.s(k))
            val late = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(t.s("FollowDate").take(10)), today).toInt() }.getOrDefault(0)
            val overdue = t.s("TaskType") == "pending" && late > 0
            v.put("IsOverdue", overdue).put("OverdueDays", if (overdue) late else 0)
        })
    }

    // ---------------- 通话记录与录音 ----------------

    private fun recordView(c: JSONObject): JSONObject {
        val clue = find("Clue", c.s("ClueId")) ?: JSONObject()
        val intention = find("ClueIntention", c.s("IntentionId")) ?: JSONObject()
        return copy(c).put("ClueName", listOf(clue.s("StudentName"), clue.s("Contact")).filter { it.isNotBlank() }.joinToString(" - "))
            .put("IntentionName", intention.s("Name")).put("IntentionColor", intention.s("Color"))
            .put("StatusName", nameOf("ClueStatus", c.s("StatusId"), "StatusName"))
            .put("UserName", nameOf("User", c.s("UserId"), "RealName"))
    }

    private fun saveRecord(r: Req): JSONObject {
        val rec = find("CallRecord", r.json.s("Id"))?.takeIf { it.s("UserId") == r.me } ?: return fail(1, "通话记录不存在")
        for (k in listOf("FollowDate", "CallResult", "Remark", "TxtContent", "IntentionId", "StatusId", "SuccessProject"))
            if (r.json.has(k)) rec.put(k, r.json.s(k))
        return ok(rec.get("Id"))
    }

    /** multipart 上传：存文件，建一条属于当前用户的通话记录，返回它的 Id。 */
    private fun upload(r: Req): JSONObject {
        if (refuseUploads > 0) { refuseUploads--; return fail(500, "录音上传失败") }
        val parts = multipart(r)
        val (fileName, bytes) = parts["File"] ?: return fail(1, "缺少录音文件")
        fun f(k: String) = parts[k]?.second?.toString(Charsets.UTF_8).orEmpty().trim()
        val name = fileName?.substringAfterLast('/')?.ifBlank { null } ?: f("RecordingFileName").ifBlank { "recording" }
        val mobile = f("Mobile")
        val clueId = f("ClueId").ifBlank { table("Clue").firstOrNull { it.s("UserId") == r.me && it.s("Mobile") == mobile }?.s("Id").orEmpty() }
        val id = nextId("CallRecord")
        val url = "/recordings/$id/$name"
        files[url] = bytes
        table("CallRecord") += JSONObject().put("Id", id).put("UserId", r.user.get("Id")).put("ClueId", clueId).put("Mobile", mobile)
            .put("CallStartTime", f("CallStartTime")).put("Direction", f("Direction")).put("DurationSeconds", f("DurationSeconds").toIntOrNull() ?: 0)
            .put("CallResult", "").put("Remark", "").put("IntentionScore", JSONObject.NULL).put("AiSummary", "").put("AnalysisStatus", "待分析")
            .put("RecordingUrl", url).put("RecordingFileName", f("RecordingFileName").ifBlank { name }).put("Transcript", "")
        return ok(id)
    }

    /** 把 multipart/form-data 拆成 名字 -> (文件名, 内容)。 */
    private fun multipart(r: Req): Map<String, Pair<String?, ByteArray>> {
        val boundary = r.ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        require(boundary.isNotEmpty()) { "不是 multipart 请求" }
        return String(r.raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { p ->
            val head = p.substringBefore("\r\n\r\n")
            val name = Regex("""(?:^|[;\s])name="([^"]*)"""").find(head)?.groupValues?.get(1).orEmpty()
            val file = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)?.toByteArray(Charsets.ISO_8859_1)?.toString(Charsets.UTF_8)
            name to (file to p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    // ---------------- 渠道：员工、企微群、消息 ----------------

    private fun inChannel(r: Req, row: JSONObject) = r.user.s("ChannelId").isNotBlank() && row.s("ChannelId") == r.user.s("ChannelId")

    private fun setLeave(r: Req): JSONObject {
        val staff = table("ChannelStaff").firstOrNull { it.s("Id") == r.json.s("Id") && inChannel(r, it) } ?: return fail(1, "员工不存在")
        val leave = r.json.optBoolean("IsLeave")
        staff.put("IsLeave", leave).put("LeaveTime", if (leave) now() else "")
        return ok()
    }

    private fun weComGroups(r: Req): JSONObject {
        if (r.user.s("ChannelId").isBlank()) return ok(JSONArray(), 0).put("msg", "当前账号未绑定渠道")
        val rows = table("WeComGroup").filter { inChannel(r, it) }.map { g ->
            val m = (0 until (g.optJSONArray("Members")?.length() ?: 0)).map { g.getJSONArray("Members").getJSONObject(it) }
            copy(g).put("MemberCount", m.size).put("ExtCount", m.count { it.s("TypeName") == "外部联系人" })
                .put("CorpCount", m.count { it.s("TypeName") != "外部联系人" }).put("BoundCount", m.count { it.s("BindStatus") == "已绑定" })
        }
        return ok(JSONArray(rows), rows.size).put("msg", if (rows.isEmpty()) "当前渠道暂无企微群" else "成功")
    }

    private fun myMessages(r: Req) = table("ClueMessage").filter { it.s("UserId") == r.me }

    // ---------------- 通用 ----------------

    private fun options(name: String): (Req) -> JSONObject = { r ->
        var rows = table(name).toList()
        if (r.data.s("ProCode").isNotBlank()) rows = rows.filter { it.s("ProCode") == r.data.s("ProCode") }
        if (r.data.optBoolean("IsSort")) rows = rows.sortedBy { it.optInt("Sort") }
        page(r, rows)
    }

    private fun page(r: Req, rows: List<JSONObject>): JSONObject {
        val limit = r.json.optInt("limit", 0).takeIf { it > 0 } ?: rows.size.coerceAtLeast(1)
        val page = r.json.optInt("page", 1).coerceAtLeast(1)
        return ok(JSONArray(rows.drop((page - 1) * limit).take(limit)), rows.size)
    }

    private fun ok(data: Any? = null, count: Int? = null) =
        JSONObject().put("code", 0).put("msg", "成功").put("data", data ?: JSONObject.NULL).apply { if (count != null) put("count", count) }

    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.NULL)

    private fun JSONObject.s(k: String) = opt(k)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun find(t: String, id: String) = if (id.isBlank()) null else table(t).firstOrNull { it.s("Id") == id }
    private fun nameOf(t: String, id: String, key: String) = find(t, id)?.s(key).orEmpty()
    private fun projectNames(ids: String) = ids.split(',').mapNotNull { find("ClueProject", it.trim())?.s("ProjectName") }.joinToString("、")
    private fun nextId(t: String) = (table(t).maxOfOrNull { it.optInt("Id") } ?: 0) + 1
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** 种子里的 "today"、"today-2 09:30:00" 之类换成相对今天的日期。 */
    private fun resolveDates(v: Any): Any = when (v) {
        is JSONObject -> v.apply { keys().asSequence().toList().forEach { put(it, resolveDates(get(it))) } }
        is JSONArray -> v.apply { for (i in 0 until length()) put(i, resolveDates(get(i))) }
        is String -> Regex("""today([+-]\d+)?(.*)""").matchEntire(v)
            ?.let { m -> LocalDate.now().plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).toString() + m.groupValues[2] } ?: v
        else -> v
    }

    /** 验证码图片：四位数字用七段笔画画成 PNG（不依赖字体）。 */
    private fun png(code: String): ByteArray {
        val segs = listOf(intArrayOf(0, 0, 14, 3), intArrayOf(11, 0, 3, 13), intArrayOf(11, 11, 3, 13), intArrayOf(0, 21, 14, 3),
            intArrayOf(0, 11, 3, 13), intArrayOf(0, 0, 3, 13), intArrayOf(0, 10, 14, 3))
        val masks = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
        val img = BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(235, 240, 248); g.fillRect(0, 0, 100, 40)
        g.color = Color(30, 60, 160)
        code.forEachIndexed { i, ch ->
            segs.forEachIndexed { k, s -> if (masks[ch - '0'] shr k and 1 == 1) g.fillRect(10 + i * 22 + s[0], 8 + s[1], s[2], s[3]) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** 半秒 440Hz 的 8kHz 单声道 WAV，给种子里的录音用。 */
    private fun wav(): ByteArray {
        val n = 4000
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        repeat(n) { b.putShort((sin(2 * PI * 440 * it / 8000) * 8000).toInt().toShort()) }
        return b.array()
    }
}
