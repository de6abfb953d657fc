/*
 * The company server's mobile API over HTTPS with JSON bodies. Trusts the system CAs plus the
 * bundled ISRG Root X1. Every request carries the device token and the X-Sims header. Errors become
 * ApiException: code 0 when the server can't be reached, else the HTTP status with the server's
 * "error" text; a 401 unpairs the phone.
 */
package uz.siptell.moizvonki

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class LeadItem(val id: String, val name: String, val contact: String, val phone: String, val price: Long, val url: String)
class LeadsResult(val reason: String, val leads: List<LeadItem>)
class LeadStages(val stages: List<Pair<String, String>>, val current: String)
class Conversation(val phone: String, val name: String, val last: String, val at: Long)
class ChatMessage(val inbound: Boolean, val text: String, val at: Long)

/** What a screen shows for a failed request: the unreachable text, else the server's message. */
val ApiException.shown get() = if (code == 0) "Serverga ulanib bölmadi" else message ?: ""

class Api(private val ctx: Context, private val prefs: Prefs) {
    private val ssl by lazy {
        fun tm(ks: KeyStore?) = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(ks) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val isrg = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("isrg", ctx.resources.openRawResource(R.raw.isrg_root_x1).use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val all = listOf(tm(null), tm(isrg))
        val joined = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = all[0].checkClientTrusted(chain, type)
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {
                var last: Exception? = null
                for (t in all) try { t.checkServerTrusted(chain, type); return } catch (e: Exception) { last = e }
                throw last!!
            }
            override fun getAcceptedIssuers() = all.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
        }
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(joined), null) }.socketFactory
    }

    private fun request(method: String, path: String, body: Any? = null, server: String = prefs.server, type: String = "application/json"): JSONObject {
        val c = try { URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection } catch (e: Exception) { throw ApiException(0, e.message ?: "url") }
        try {
            (c as? HttpsURLConnection)?.sslSocketFactory = ssl
            c.connectTimeout = 15000; c.readTimeout = 60000; c.requestMethod = method
            if (prefs.token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer " + prefs.token)
            c.setRequestProperty("X-Sims", Sims.header(ctx))
            if (body != null) {
                c.doOutput = true; c.setRequestProperty("Content-Type", type)
                c.outputStream.use { o -> if (body is File) body.inputStream().use { it.copyTo(o) } else o.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val json = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
            if (code >= 400) {
                if (code == 401) prefs.unpair()
                throw ApiException(code, json.optString("error").ifBlank { "HTTP $code" })
            }
            return json
        } catch (e: ApiException) { throw e } catch (e: IOException) { throw ApiException(0, e.message ?: e.javaClass.simpleName) }
        finally { c.disconnect() }
    }

    /** Trades a pairing code for a token and keeps the server, the token and the company policy. */
    fun pair(server: String, code: String) {
        val r = request("POST", "/api/mobile/pair", JSONObject().put("code", code), server)
        val token = r.optString("token").ifEmpty { throw ApiException(0, "no token") }   // e.g. a web page at a wrong address
        prefs.server = server; prefs.policyJson = r.optJSONObject("policy")?.toString() ?: "{}"
        prefs.token = token
    }

    /** Refreshes the company policy (recording, SMS, PIN, no-record numbers, SIP line). */
    fun me() { prefs.policyJson = (request("GET", "/api/mobile/me").optJSONObject("policy") ?: JSONObject()).toString() }

    fun calls(weeks: Int): List<CallItem> = request("GET", "/api/mobile/calls?limit=100&weeks=$weeks")
        .optJSONArray("calls").objects().map { CallItem.from(it) }

    /** Sends one captured call (with "Mening raqamim" when set), then its audio when the queue holds some. */
    fun uploadCall(rec: CallRecord, audio: File?) {
        request("POST", "/api/mobile/calls", rec.toJson().apply { if (prefs.myNumber.isNotEmpty()) put("myNumber", prefs.myNumber) })
        if (rec.hasAudio && audio != null && audio.exists())
            request("POST", "/api/mobile/calls/${enc(rec.clientId)}/audio", audio, type = "audio/3gpp")
    }

    fun sms(o: JSONObject) { request("POST", "/api/mobile/sms", o) }

    fun leads(): LeadsResult = request("GET", "/api/mobile/leads").let { r ->
        LeadsResult(r.optString("reason"), r.optJSONArray("leads").objects().map {
            LeadItem(it.optString("id"), it.optString("name"), it.optString("contact"), it.optString("phone"), it.optLong("price"), it.optString("url"))
        })
    }

    fun leadStages(id: String): LeadStages = request("GET", "/api/mobile/leads/${enc(id)}/stages").let { r ->
        LeadStages(r.optJSONArray("stages").objects().map { it.optString("id") to it.optString("name") }, r.optString("current"))
    }

    fun leadAction(id: String, action: String, body: JSONObject) { request("POST", "/api/mobile/leads/${enc(id)}/$action", body) }

    /** SMS conversations, or the reason ("sms_off") why there are none. */
    fun conversations(): Pair<String, List<Conversation>> = request("GET", "/api/mobile/conversations").let { r ->
        r.optString("reason") to conversationsOf(r)
    }

    /** The messages of one SMS conversation, or of one TeamChat chat when [team]. */
    fun messages(phone: String, team: Boolean = false): List<ChatMessage> = request("GET", "/api/mobile/${if (team) "teamchat" else "conversations"}/${enc(phone)}")
        .optJSONArray("messages").objects().map { ChatMessage(it.optString("direction") == "inbound", it.optString("text"), it.optLong("at")) }

    /** TeamChat chats, or the reason (not_connected, no_email, no_profile, unavailable) why there are none. */
    fun teamChat(): Pair<String, List<Conversation>> = request("GET", "/api/mobile/teamchat").let { r ->
        r.optString("reason") to conversationsOf(r)
    }

    /** Writes a message to the client's TeamChat chat. */
    fun send(phone: String, text: String) { request("POST", "/api/mobile/teamchat/${enc(phone)}", JSONObject().put("text", text)) }

    private fun conversationsOf(r: JSONObject) = r.optJSONArray("conversations").objects().map {
        Conversation(it.optString("phone"), it.optString("name"), it.optString("last"), it.optLong("at"))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}
