/*
 * Stand-in for the company's telephony/CRM server (not the real one): HTTPS on this machine with a
 * self-signed key made by keytool, all data in memory. It issues and checks pairing codes and
 * tokens, keeps the company policy (with the SIP account the PBX stand-in checks), stores uploaded
 * calls, audio and SMS, and holds leads whose stage, notes and tasks the app really changes.
 * Run: java -cp ... uz.siptell.stub.StubServerKt <port> <code>... [--crm] [--demo]
 */
package uz.siptell.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.*
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Lead(val id: String, val name: String, val contact: String, val phone: String, val price: Long, var stage: String) {
    val notes = mutableListOf<String>(); val tasks = mutableListOf<JSONObject>()
}

class StubServer(port: Int, codes: Collection<String>, dir: File = File(System.getProperty("stub.dir", "target/stub"))) {
    val codes = codes.toMutableSet()
    val tokens = mutableSetOf<String>()
    val policy = JSONObject().put("recordAllowed", true).put("smsAllowed", true).put("noRecord", JSONArray())
    val calls = mutableListOf<JSONObject>()
    val audio = mutableMapOf<String, ByteArray>()
    val sms = mutableListOf<JSONObject>()
    val leads = mutableListOf<Lead>()
    val stages = listOf("new" to "Yangi", "talk" to "Muzokara", "won" to "Yutildi")
    var crm = false
    var maxAudio = 50 * 1_048_576
    /** TeamChat messages (each with the client's number); a non-empty [teamReason] means TeamChat can't serve the phone. */
    val team = mutableListOf<JSONObject>()
    var teamReason = "not_connected"
    private val server: HttpsServer
    val url get() = "https://127.0.0.1:${server.address.port}"

    init {
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = https(dir)
            createContext("/") { ex -> synchronized(this@StubServer) { try { handle(ex) } catch (e: Exception) { reply(ex, 500, JSONObject().put("error", e.toString())) } } }
            start()
        }
    }

    fun stop() = server.stop(0)

    fun addLead(name: String, contact: String, phone: String, price: Long) = synchronized(this) {
        Lead((leads.size + 1).toString(), name, contact, phone, price, stages[0].first).also { leads += it }
    }

    /** A call as the PBX or CRM records it (direction inbound/outbound, status answered/no_answer). */
    fun addCall(direction: String, number: String, at: Long, billsec: Int, status: String, source: String = "pbx", recorded: Boolean = false) = synchronized(this) {
        calls += JSONObject().put("id", calls.size + 1).put("direction", direction).put(if (direction == "inbound") "from" else "to", number)
            .put("status", status).put("startedAt", iso(at)).put("billsec", billsec).put("source", source).put("hasRecording", recorded)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/mobile")
        val body = ex.requestBody.readBytes()
        val json = { JSONObject(String(body).ifBlank { "{}" }) }
        val m = ex.requestMethod
        if (m == "POST" && path == "/pair") {
            val code = json().optString("code")
            if (!codes.remove(code)) return reply(ex, 400, JSONObject().put("error", "Ulaş kodi notöğri yoki eskirgan"))
            val token = UUID.randomUUID().toString(); tokens += token
            return reply(ex, 200, JSONObject().put("token", token).put("policy", policy))
        }
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) return reply(ex, 401, JSONObject().put("error", "Token yaroqsiz"))
        val parts = ex.requestURI.rawPath.removePrefix("/api/mobile").trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val ok = JSONObject()
        when {
            m == "GET" && path == "/me" -> reply(ex, 200, ok.put("policy", policy))
            m == "GET" && path == "/calls" -> {
                val weeks = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("weeks=") }?.substringAfter('=')?.toIntOrNull() ?: 0
                val since = if (weeks > 0) iso(System.currentTimeMillis() - weeks * 7 * 86_400_000L) else ""
                reply(ex, 200, ok.put("calls", JSONArray(calls.filter { it.getString("startedAt") >= since }.sortedByDescending { it.getString("startedAt") }.take(100))))
            }
            m == "POST" && path == "/calls" -> {
                val r = json()
                if (r.optString("number").isBlank() || r.optInt("duration") < 0) return reply(ex, 400, ok.put("error", "Raqam yöq"))
                if (calls.none { it.optString("clientId") == r.getString("clientId") }) {
                    addCall(r.getString("direction"), r.getString("number"), r.getLong("startedAt"), r.getInt("duration"),
                        if (r.getBoolean("answered")) "answered" else "no_answer", "mobile")
                    calls.last().put("clientId", r.getString("clientId")).put("line", r.optString("source")).put("myNumber", r.optString("myNumber"))
                }
                reply(ex, 200, ok)
            }
            m == "POST" && parts.size == 3 && parts[0] == "calls" && parts[2] == "audio" -> {
                val c = calls.firstOrNull { it.optString("clientId") == parts[1] } ?: return reply(ex, 404, ok.put("error", "Qönğiroq topilmadi"))
                if (body.size > maxAudio) return reply(ex, 413, ok.put("error", "Fayl juda katta"))
                audio[parts[1]] = body; c.put("hasRecording", true); reply(ex, 200, ok)
            }
            m == "POST" && path == "/sms" -> { sms += json(); reply(ex, 200, ok) }
            m == "GET" && path == "/leads" -> if (!crm) reply(ex, 404, ok.put("error", "CRM ulanmagan"))
                else reply(ex, 200, ok.put("reason", if (leads.isEmpty()) "unlinked" else "").put("leads", JSONArray(leads.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("contact", it.contact).put("phone", it.phone).put("price", it.price).put("url", "$url/crm/${it.id}") })))
            parts.size == 3 && parts[0] == "leads" -> {
                val l = leads.firstOrNull { it.id == parts[1] } ?: return reply(ex, 404, ok.put("error", "Bitim topilmadi"))
                when (parts[2]) {
                    "stages" -> reply(ex, 200, ok.put("current", l.stage).put("stages", JSONArray(stages.map { JSONObject().put("id", it.first).put("name", it.second) })))
                    "stage" -> { val s = json().optString("statusId"); if (stages.none { it.first == s }) return reply(ex, 400, ok.put("error", "Bosqiç yöq")); l.stage = s; reply(ex, 200, ok) }
                    "note" -> { l.notes += json().getString("text"); reply(ex, 200, ok) }
                    "task" -> { l.tasks += json(); reply(ex, 200, ok) }
                    else -> reply(ex, 404, ok.put("error", "Amal yöq"))
                }
            }
            m == "GET" && path == "/conversations" -> if (!policy.optBoolean("smsAllowed", true)) reply(ex, 200, ok.put("reason", "sms_off"))
                else reply(ex, 200, ok.put("conversations", threads(sms)))
            m == "GET" && path == "/teamchat" -> reply(ex, 200, if (teamReason.isNotEmpty()) ok.put("reason", teamReason) else ok.put("conversations", threads(team)))
            parts.size == 2 && (parts[0] == "conversations" || parts[0] == "teamchat") -> {
                val all = when { parts[0] == "conversations" -> sms; teamReason.isEmpty() -> team; else -> emptyList() }
                if (all.none { it.optString("number") == parts[1] }) return reply(ex, 404, ok.put("error", "Suhbat topilmadi"))
                if (m == "POST" && all === team) { team += JSONObject().put("direction", "outbound").put("number", parts[1]).put("text", json().getString("text"))
                    .put("at", System.currentTimeMillis()); return reply(ex, 200, ok) }
                reply(ex, 200, ok.put("messages", JSONArray(all.filter { it.optString("number") == parts[1] }.sortedBy { it.optLong("at") })))
            }
            else -> reply(ex, 404, ok.put("error", "Topilmadi"))
        }
    }

    /** One row a number: the contact's name from the leads, the newest text and its time. */
    private fun threads(msgs: List<JSONObject>) = JSONArray(msgs.groupBy { it.optString("number") }.map { (n, list) -> list.maxBy { it.optLong("at") }.let {
        JSONObject().put("phone", n).put("name", leads.firstOrNull { l -> l.phone == n }?.contact ?: "").put("last", it.optString("text")).put("at", it.optLong("at")) } })

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json"); ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    companion object {
        private val PASS = "changeit".toCharArray()
        fun iso(t: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(t)

        /** HTTPS with the server key from [dir]. */
        fun https(dir: File) = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keystore(dir), PASS) }.keyManagers, null, null)
        })

        /** The server key (made once by keytool) and trust.jks holding its certificate for the app. */
        fun keystore(dir: File): KeyStore {
            dir.mkdirs()
            val key = File(dir, "server.p12"); val trust = File(dir, "trust.jks")
            fun tool(vararg a: String) = check(ProcessBuilder(listOf("keytool") + a).inheritIO().start().waitFor() == 0) { "keytool ${a[0]}" }
            if (!key.exists()) {
                tool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", key.path, "-storepass", "changeit")
                tool("-exportcert", "-alias", "stub", "-keystore", key.path, "-storepass", "changeit", "-file", File(dir, "stub.cer").path)
                trust.delete()
                tool("-importcert", "-noprompt", "-alias", "stub", "-file", File(dir, "stub.cer").path, "-keystore", trust.path, "-storepass", "changeit")
            }
            return KeyStore.getInstance("PKCS12").apply { key.inputStream().use { load(it, PASS) } }
        }
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args[0].toInt(), args.drop(1).filter { !it.startsWith("--") })
    s.crm = "--crm" in args
    val pbx = Pbx(0, s.policy)
    if ("--demo" in args) demo(s)
    println("Server stand-in: ${s.url}  PBX stand-in: udp 127.0.0.1:${pbx.port}")
}

/** Sample data for a try: two leads, calls of today, yesterday and ten days ago, one SMS thread, one TeamChat chat. */
fun demo(s: StubServer) {
    s.crm = true
    s.addLead("Ofis mebeli", "Aziz Karimov", "+998901112233", 12500000); s.addLead("Kassa apparati", "Dilnoza Rahimova", "+998935556677", 3200000)
    val now = System.currentTimeMillis()
    s.addCall("inbound", "+998901112233", now - 180_000, 95, "answered", recorded = true)
    s.addCall("outbound", "+998935556677", now - 120_000, 40, "answered")
    s.addCall("inbound", "+998977770000", now - 60_000, 0, "no_answer")
    s.addCall("inbound", "+998901112233", now - 86_400_000, 0, "no_answer")
    s.addCall("outbound", "+998935556677", now - 10 * 86_400_000L, 65, "answered")
    s.sms += JSONObject().put("direction", "inbound").put("number", "+998901112233").put("text", "Narxini yuboring").put("at", now - 7_200_000)
    s.teamReason = ""; s.team += JSONObject().put("direction", "inbound").put("number", "+998935556677").put("text", "Yetkazib berasizmi?").put("at", now - 3_600_000)
}
