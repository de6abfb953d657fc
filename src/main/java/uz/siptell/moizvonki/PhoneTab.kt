/*
 * The phone tab: the number, a dialpad, the line picker (the company's SIP line or a SIM card) and
 * the call screen. The SIP line registers with the account the server hands out (policy "sip":
 * user, password, domain, port) through the JAIN-SIP stack, places and takes calls with G.711 audio
 * over RTP, and files each finished call through CallService.sipCall. One instance outlives the
 * activity (obtain/detach), so a call or registration survives a re-created screen.
 */
package uz.siptell.moizvonki

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.clientauthutils.AccountManager
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper
import gov.nist.javax.sip.clientauthutils.UserCredentials
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties
import java.util.UUID
import javax.sip.*
import javax.sip.address.AddressFactory
import javax.sip.header.CSeqHeader
import javax.sip.header.HeaderFactory
import javax.sip.header.ToHeader
import javax.sip.message.MessageFactory
import javax.sip.message.Request
import javax.sip.message.Response

/**
 * Keeps one SIP line and at most one call at a time. The JAIN-SIP stack calls the SipListener
 * methods on its own threads, and these hand every screen change to the main thread through ui.
 * Network sends run on short-lived threads, because Android forbids the network on the main
 * thread. Progress is held in state ("connecting", "ok", "error", "calling", "ringing", "incall"
 * or empty) together with call, and render() redraws the whole screen from these fields.
 */
class PhoneTab private constructor(private val app: Context, private val prefs: Prefs) : SipListener {
    /**
     * startedAt is when the call appeared; answeredAt stays 0 until the call connects, so 0 means
     * ringing or unanswered everywhere below.
     */
    private class Call(val number: String, val inbound: Boolean, val startedAt: Long = System.currentTimeMillis(), var answeredAt: Long = 0)

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Null while no activity is attached; render(), call() and pickLine() then do nothing, so SIP
     * events arriving in the background only change fields.
     */
    private var act: Activity? = null
    private var api: Api? = null
    private var onShowDial: () -> Unit = {}
    private var onState: (String) -> Unit = {}
    lateinit var view: LinearLayout; private set
    var state = ""; private set
    private var visible = false
    private var number = ""
    /**
     * Number waiting on the microphone permission answer; onMicResult() takes it once and clears
     * it.
     */
    private var pending: String? = null

    /**
     * Non-null from the end of register() until stopStack(); start() checks it to avoid a second
     * stack, and the refresh timer stops once it is null.
     */
    private var stack: SipStack? = null
    private var provider: SipProvider? = null
    private lateinit var af: AddressFactory
    private lateinit var hf: HeaderFactory
    private lateinit var mf: MessageFactory
    private var auth: AuthenticationHelper? = null
    private var account: JSONObject? = null
    private var localIp = ""
    /**
     * Kept across REGISTER refreshes so each one reuses the same Call-ID; register() resets it to
     * null for a new stack.
     */
    private var regCallId: String? = null
    /**
     * Counts authentication retries; it is shared by REGISTER and INVITE and reset on a successful
     * REGISTER or any INVITE response that gets past the challenge check.
     */
    private var regTries = 0
    /**
     * One counter for every request this instance builds, so each request gets a higher CSeq than
     * the last.
     */
    private var cseq = 1L

    private var call: Call? = null
    private var outTx: ClientTransaction? = null
    /**
     * outTx, inTx and dialog live only during a call; end() clears all three, which is why
     * hangup() copies them first.
     */
    private var inTx: ServerTransaction? = null
    private var dialog: Dialog? = null
    private var media: Rtp? = null
    private var ring: Ringtone? = null
    private var muted = false
    private var speaker = false

    /**
     * Swaps in the new activity and callbacks and builds a fresh root view, so a re-created screen
     * shows the current call or the dialpad at once.
     */
    private fun attach(a: Activity, api: Api, show: () -> Unit, st: (String) -> Unit) {
        act = a; this.api = api; onShowDial = show; onState = st
        view = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        render()
    }

    /** Registers the SIP line, fetching the account from the server when none is stored yet. */
    fun start() {
        if (Build.VERSION.SDK_INT < 25 || stack != null || state == "connecting") return
        // Below API 25 SIP stays off entirely.
        state = "connecting"; setState(state)   // set now, so a resume() right after start() starts no second stack
        val api = api ?: return
        Thread {
            // With no stored account, asks the server through api.me() and then re-reads
            // prefs.sip; a failed request is ignored and leaves the account null, which ends in
            // "error".
            if (prefs.sip == null) try { api.me() } catch (_: ApiException) {}
            val acc = prefs.sip
            if (acc == null) setState("error") else try { register(acc) } catch (e: Exception) { setState("error") }
        }.start()
    }

    /** Re-reads the account on return to the screen and re-registers when it changed or failed. */
    fun resume() {
        if (stack == null) return start()
        // Restarts only when no call is in progress: after an error, or when the stored account's
        // JSON text differs from the registered one, so a changed user, password or domain takes
        // effect.
        if (call == null && (state == "error" || prefs.sip?.toString() != account?.toString())) { stopStack(); start() }
        render()
    }

    /**
     * Keeps the stack and any call alive; only the links to the screen are dropped and the
     * ringtone is silenced.
     */
    fun detach() { act = null; onShowDial = {}; onState = {}; ring?.stop() }

    /** Ends the line for good (unpaired): hangs up, unregisters and forgets the instance. */
    fun destroy() {
        if (call != null) hangup()
        // Clearing kept makes the next obtain() build a new instance.
        stopStack(); detach(); kept = null
    }

    fun setVisible(b: Boolean) { visible = b; if (b) render() }

    /**
     * Keeps only digits, '+', '*' and '#', so "+998 (90) 123" becomes "+99890123"; ignored during
     * a call.
     */
    fun dial(n: String) { if (call == null) { number = n.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }; render() } }

    fun onMicResult() {
        val n = pending ?: return
        pending = null
        // Without the permission, no call is placed and only a toast is shown.
        if (Perm.has(app, Manifest.permission.RECORD_AUDIO)) invite(n) else toast(app, "Mikrofon ruxsati kerak")
    }

    // ---- screen ----

    private fun render() {
        // Returns while detached; otherwise every view is rebuilt from scratch on each change.
        val a = act ?: return
        view.removeAllViews()
        val c = call
        if (c != null) return renderCall(a, c)
        if (Build.VERSION.SDK_INT < 25) view.addView(card(a).apply {
            addView(label(a, "Bu Android versiyasida SIP telefon işlamaydi (Android 7.1 va yuqori kerak). Oddiy telefon qönğiroqlari yozilişi va CRM'ga tuşişi davom etadi.", 13f, false, Brand.WARN))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(a.dp(18), a.dp(6), a.dp(18), 0) })
        view.addView(label(a, number.ifEmpty { "Qaysi raqamga qönğiroq qilamiz?" }, if (number.isEmpty()) 17f else 32f, number.isNotEmpty(),
            if (number.isEmpty()) Brand.MUTED else Brand.INK).apply { gravity = Gravity.CENTER; setPadding(0, a.dp(18), 0, a.dp(6)) },
            LinearLayout.LayoutParams(-1, -2))
        view.addView(pill(a, "▾  " + lineName(prefs.line), Brand.PRIMARY).apply { setOnClickListener { pickLine(a) } },
            LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val pad = GridLayout(a).apply { columnCount = 3 }
        for (k in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")) pad.addView(label(a, k, 28f, false).apply {
            gravity = Gravity.CENTER; background = a.rounded(Brand.RAISED, 40)
            setOnClickListener { number += k; render() }
            // A long press on 0 appends '+' for an international prefix.
            if (k == "0") setOnLongClickListener { number += "+"; render(); true }
        }, GridLayout.LayoutParams().apply { width = a.dp(76); height = a.dp(76); setMargins(a.dp(10), a.dp(8), a.dp(10), a.dp(8)) })
        view.addView(pad, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = a.dp(8) })
        view.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER
            addView(iconButton(a, R.drawable.ic_nav_calls, android.graphics.Color.WHITE, 68) { call(number) }.apply { background = a.rounded(Brand.GOOD, 34) })
            addView(iconButton(a, R.drawable.ic_back, Brand.INK, 52) { number = number.dropLast(1); render() }.apply { setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(16)) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(8) })
        Fonts.apply(view)
    }

    private fun renderCall(a: Activity, c: Call) {
        // An unanswered call shows only the hangup button and, when inbound, an answer button;
        // mute and speaker appear once answered.
        val ringing = c.answeredAt == 0L
        view.gravity = Gravity.CENTER_HORIZONTAL
        view.addView(label(a, c.number.ifEmpty { "Raqam yaşirilgan" }, 30f, true).apply { gravity = Gravity.CENTER; setPadding(0, a.dp(40), 0, a.dp(6)) }, LinearLayout.LayoutParams(-1, -2))
        // Seconds since answering shown as minutes and two-digit seconds; for example, 75 s gives
        // "1:15".
        val info = if (!ringing) ((System.currentTimeMillis() - c.answeredAt) / 1000).let { "%d:%02d".format(it / 60, it % 60) }
            else if (c.inbound) "Kiruvçi qönğiroq" else "Qönğiroq qilinmoqda"
        view.addView(label(a, info, 16f, false, Brand.MUTED).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        val row = LinearLayout(a).apply { gravity = Gravity.CENTER; setPadding(0, a.dp(40), 0, 0) }
        if (!ringing) {
            row.addView(secondaryButton(a, if (muted) "Ovozni yoqiş" else "Ovozsiz") { muted = !muted; media?.muted = muted; render() })
            row.addView(secondaryButton(a, if (speaker) "Karnayni öçiriş" else "Karnay") { speaker = !speaker; route(); render() })
        }
        if (ringing && c.inbound) row.addView(a.primaryButton("Javob beriş") { answer() })
        view.addView(row, LinearLayout.LayoutParams(-1, -2))
        view.addView(iconButton(a, R.drawable.ic_nav_calls, android.graphics.Color.WHITE, 68) { hangup() }.apply { background = a.rounded(Brand.BAD, 34) },
            LinearLayout.LayoutParams(a.dp(68), a.dp(68)).apply { topMargin = a.dp(30) })
        Fonts.apply(view)
        // Redraws once a second to tick the timer while the call is answered and the tab is shown;
        // the identity check stops the loop once this call has ended or another has replaced it.
        if (!ringing && visible) ui.postDelayed({ if (call === c) render() }, 1000)
    }

    /**
     * A SIM line's label comes from the Sims.list() entry that starts with the line value and a
     * colon, with colons turned into spaces; when none matches, the raw line value is shown.
     */
    private fun lineName(line: String) = if (line == "sip") Lang.t("Kompaniya raqami") + " · " + Lang.t("SIP liniya")
        else Lang.t("SIM karta") + " " + Sims.list(app).firstOrNull { it.startsWith("$line:") }?.replace(':', ' ')?.trim().orEmpty().ifEmpty { line }

    private fun pickLine(a: Activity) {
        // The SIP line always comes first, followed by the part before ':' of each SIM entry; the
        // picked value is stored in prefs.line.
        val lines = listOf("sip") + Sims.list(app).map { it.substringBefore(':') }
        AlertDialog.Builder(a).setItems(lines.map { lineName(it) }.toTypedArray()) { _, i -> prefs.line = lines[i]; render() }.show()
    }

    /** The SIP line needs the microphone (asked with 201); a SIM line hands the number to the phone. */
    private fun call(n: String) {
        val a = act ?: return
        if (n.isEmpty()) return
        if (prefs.line != "sip") return simCall(a, n)
        if (Build.VERSION.SDK_INT < 25) return toast(a, "Bu Android versiyasida SIP telefon işlamaydi (Android 7.1 va yuqori kerak). Oddiy telefon qönğiroqlari yozilişi va CRM'ga tuşişi davom etadi.")
        // The number is parked in pending until onMicResult() gets the answer to request 201.
        if (!Perm.has(a, Manifest.permission.RECORD_AUDIO)) { pending = n; a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 201); return }
        invite(n)
    }

    private fun simCall(a: Activity, n: String) {
        val i = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", n, null))
        try {
            // prefs.line is a 1-based slot, and a non-numeric value counts as slot 1; a slot
            // beyond the list leaves the account choice to the system. A SecurityException only
            // drops the account hint.
            val slot = prefs.line.toIntOrNull() ?: 1
            a.getSystemService(TelecomManager::class.java)?.callCapablePhoneAccounts?.getOrNull(slot - 1)
                ?.let { i.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        } catch (_: SecurityException) {}
        // If a direct call cannot start, opens the dialer with the number filled in instead.
        try { a.startActivity(i) } catch (_: Exception) { a.startActivity(Intent(Intent.ACTION_DIAL, i.data)) }
    }

    /**
     * Posts to the main thread, so state changes only later; callers that need it at once also set
     * it directly.
     */
    private fun setState(s: String) { ui.post { state = s; onState(s); render() } }

    // ---- SIP ----

    private fun register(acc: JSONObject) {
        account = acc
        // The port defaults to 5060 when absent.
        val domain = acc.getString("domain"); val port = acc.optInt("port", 5060)
        // Connecting a UDP socket sends nothing; it only makes the system pick a route, so
        // localAddress is the interface address that reaches the domain, used in Via, Contact and
        // SDP.
        localIp = DatagramSocket().use { it.connect(InetSocketAddress(domain, port)); it.localAddress.hostAddress!! }
        // The stack's classes are built here rather than by SipFactory's reflection, so they load where PhoneTab does.
        val st = SipStackImpl(Properties().apply {
            // A random stack name keeps each new stack distinct from one that is still stopping;
            // every request goes out through the outbound proxy at the account's domain and port
            // over UDP.
            setProperty("javax.sip.STACK_NAME", "siptell-" + UUID.randomUUID()); setProperty("javax.sip.OUTBOUND_PROXY", "$domain:$port/udp")
        })
        af = AddressFactoryImpl(); hf = HeaderFactoryImpl(); mf = MessageFactoryImpl()
        // Opens and closes a socket on an ephemeral port just to learn a free port number for the
        // listening point.
        val free = DatagramSocket(0).use { it.localPort }
        provider = st.createSipProvider(st.createListeningPoint(localIp, free, "udp")).also { it.addSipListener(this) }
        // Digest challenges are answered with the user and password of the same account object.
        auth = st.getAuthenticationHelper(AccountManager { _, _ ->
            object : UserCredentials {
                override fun getUserName() = acc.getString("user"); override fun getPassword() = acc.getString("password"); override fun getSipDomain() = domain
            }
        }, hf)
        stack = st
        regTries = 0; regCallId = null
        // The first registration asks for 300 s; processResponse renews it.
        sendRegister(300)
    }

    private fun uri(user: String) = af.createSipURI(user, account!!.getString("domain"))

    /**
     * Each request gets a fresh From tag and the next shared CSeq. REGISTER targets the bare
     * domain URI, while other methods target the dialed number at the domain. The Call-ID is the
     * given one, or a new one from the provider.
     */
    private fun request(method: String, to: String, callId: String? = null): Request {
        val p = provider!!; val user = account!!.getString("user")
        val lp = p.listeningPoints[0]
        return mf.createRequest(if (method == Request.REGISTER) af.createSipURI(null, account!!.getString("domain")) else uri(to), method,
            callId?.let { hf.createCallIdHeader(it) } ?: p.newCallId, hf.createCSeqHeader(cseq++, method),
            hf.createFromHeader(af.createAddress(uri(user)), UUID.randomUUID().toString().take(8)), hf.createToHeader(af.createAddress(uri(to)), null),
            arrayListOf(hf.createViaHeader(localIp, lp.port, "udp", null)), hf.createMaxForwardsHeader(70)).apply {
            addHeader(hf.createContactHeader(af.createAddress(af.createSipURI(user, "$localIp:${lp.port}"))))
        }
    }

    private fun sendRegister(expires: Int) {
        val r = request(Request.REGISTER, account!!.getString("user"), regCallId)
        // Remembers the Call-ID so later refreshes and the final unregister reuse it.
        regCallId = (r.getHeader("Call-ID") as javax.sip.header.CallIdHeader).callId
        r.addHeader(hf.createExpiresHeader(expires))
        provider!!.getNewClientTransaction(r).sendRequest()
    }

    private fun stopStack() {
        val st = stack ?: return
        // Cleared first so the 270 s refresh timer and resume() see the line as down.
        stack = null
        // Sends an unregister (Expires 0) only when registered, and waits at most 1 s for it.
        Thread { try { if (state == "ok") sendRegister(0) } catch (_: Exception) {} }.apply { start(); join(1000) }   // Android forbids the main thread the network
        // Stops the stack 300 ms later so the unregister has time to leave.
        ui.postDelayed({ try { st.stop() } catch (_: Exception) {} }, 300)
        state = ""
    }

    private fun invite(n: String) {
        // Needs a registered line and no current call; otherwise only the toast shows.
        if (state != "ok" || call != null) return toast(app, "SIP liniya ulanmagan")
        // The call and its media socket exist before the INVITE is sent, so the screen switches at
        // once and the SDP offer names the socket's port.
        val c = Call(n, false); call = c
        media = Rtp(app, prefs)
        Thread {
            try {
                val r = request(Request.INVITE, n).apply { setContent(media!!.sdp(localIp), hf.createContentTypeHeader("application", "sdp")) }
                setState("calling")   // set before sending, so a quick answer is neither ignored nor overwritten
                outTx = provider!!.getNewClientTransaction(r); outTx!!.sendRequest()
            } catch (e: Exception) { ui.post { end() } }
        }.start()
    }

    private fun answer() {
        // Needs the pending incoming INVITE and its call, both set when processRequest handled
        // that INVITE.
        val tx = inTx ?: return; val c = call ?: return
        Thread {
            try {
                val ok = mf.createResponse(Response.OK, tx.request).apply {
                    (getHeader(ToHeader.NAME) as ToHeader).tag = dialog?.localTag ?: UUID.randomUUID().toString().take(8)
                    addHeader(hf.createContactHeader(af.createAddress(af.createSipURI(account!!.getString("user"), "$localIp:${provider!!.listeningPoints[0].port}"))))
                    setContent(media!!.sdp(localIp), hf.createContentTypeHeader("application", "sdp"))
                }
                tx.sendResponse(ok); dialog = tx.dialog
                // Starts RTP toward the address and port in the caller's SDP offer; with an empty
                // body Rtp.start() finds no address, and no audio flows.
                media!!.start(String(tx.request.rawContent ?: ByteArray(0)))
                ui.post { ring?.stop(); c.answeredAt = System.currentTimeMillis(); route(); setState("incall") }
            } catch (e: Exception) { ui.post { end() } }
        }.start()
    }

    private fun hangup() {
        val c = call ?: return
        val d = dialog; val inT = inTx; val outT = outTx; val p = provider   // end() below clears them
        Thread {
            try {
                when {
                    // A confirmed dialog is ended with BYE. An unanswered incoming call is refused
                    // with 603 Decline, and an unanswered outgoing call is cancelled with CANCEL
                    // on its INVITE transaction.
                    d != null && d.state == DialogState.CONFIRMED -> d.sendRequest(p!!.getNewClientTransaction(d.createRequest(Request.BYE)))
                    c.inbound -> inT?.sendResponse(mf.createResponse(Response.DECLINE, inT.request))
                    else -> outT?.let { p!!.getNewClientTransaction(it.createCancel()).sendRequest() }
                }
            } catch (_: Exception) {}
        }.start()
        // Ends locally at once without waiting for the far side; errors in the background send are
        // ignored.
        end()
    }

    /** Files the finished call (with its recording) and goes back to the dialpad. */
    private fun end() {
        // Returns at once when no call is active, so a later end() from a BYE, CANCEL or timeout
        // does nothing.
        val c = call ?: return
        call = null; ring?.stop(); ring = null
        val audio = media?.stop(); media = null
        inTx = null; outTx = null; dialog = null; muted = false; speaker = false
        // Whole seconds from answering; for example, a call answered 90.4 s ago gives 90. An
        // unanswered call is filed with 0 and answered false.
        val dur = if (c.answeredAt > 0) ((System.currentTimeMillis() - c.answeredAt) / 1000).toInt() else 0
        CallService.sipCall(app, CallRecord(UUID.randomUUID().toString(), if (c.inbound) "inbound" else "outbound", c.number, c.startedAt, dur, c.answeredAt > 0, "sip"), audio)
        // Returns to "ok" only while the stack still exists.
        state = if (stack != null) "ok" else ""
        onState(state); render()
    }

    /**
     * Communication mode routes audio as a call; the speakerphone follows the toggle.
     */
    private fun route() { app.getSystemService(AudioManager::class.java)?.apply { mode = AudioManager.MODE_IN_COMMUNICATION; isSpeakerphoneOn = speaker } }

    override fun processRequest(e: RequestEvent) {
        val r = e.request; val p = provider ?: return
        // ACK gets no transaction of its own; every other request that lacks one gets a new server
        // transaction.
        val tx = e.serverTransaction ?: if (r.method == Request.ACK) null else p.getNewServerTransaction(r)
        when (r.method) {
            Request.INVITE -> {
                // A second INVITE during any call is answered with 486 Busy Here.
                if (call != null) return tx!!.sendResponse(mf.createResponse(Response.BUSY_HERE, r))
                // 180 Ringing carries a random To tag.
                tx!!.sendResponse(mf.createResponse(Response.RINGING, r).apply { (getHeader(ToHeader.NAME) as ToHeader).tag = UUID.randomUUID().toString().take(8) })
                inTx = tx; dialog = tx.dialog
                // The caller's user part of the From URI; null becomes empty, which the call
                // screen shows as a hidden number.
                val from = ((r.getHeader("From") as javax.sip.header.FromHeader).address.uri as javax.sip.address.SipURI).user ?: ""
                ui.post { incoming(from) }
            }
            Request.BYE -> { tx!!.sendResponse(mf.createResponse(Response.OK, r)); ui.post { end() } }
            Request.CANCEL -> {
                tx!!.sendResponse(mf.createResponse(Response.OK, r))
                // Also closes the original INVITE with 487 Request Terminated; an error here, as
                // when it was already answered, is ignored.
                inTx?.let { try { it.sendResponse(mf.createResponse(Response.REQUEST_TERMINATED, it.request)) } catch (_: Exception) {} }
                ui.post { end() }
            }
            // OPTIONS get 200 OK; any other method gets no response.
            Request.OPTIONS -> tx!!.sendResponse(mf.createResponse(Response.OK, r))
        }
    }

    /** Rings (unless do-not-disturb is on), brings the app forward and shows the call. */
    private fun incoming(from: String) {
        call = Call(from, true); media = Rtp(app, prefs)
        // quietNow() blocks both the ringtone and bringing the app forward; the call still shows
        // on the screen.
        if (!prefs.quietNow()) {
            // A custom ringtone is used only when ringMode isn't "standard" and a URI is set;
            // otherwise the system default plays.
            val uri = if (prefs.ringMode != "standard" && prefs.ringUri.isNotEmpty()) Uri.parse(prefs.ringUri)
                else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ring = RingtoneManager.getRingtone(app, uri)?.also { it.play() }
            if (!visible) app.startActivity(Intent(app, MainActivity::class.java).putExtra("sip_incoming", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        onShowDial(); state = "ringing"; onState(state); render()
    }

    override fun processResponse(e: ResponseEvent) {
        val r = e.response; val tx = e.clientTransaction ?: return
        val method = (r.getHeader(CSeqHeader.NAME) as CSeqHeader).method
        // A 401 or 407 is answered with credentials at most three times, since regTries values 0,
        // 1 and 2 pass. handleChallenge returns a new client transaction; for INVITE it replaces
        // outTx, so later responses match and hangup() cancels the right one.
        if ((r.statusCode == 401 || r.statusCode == 407) && regTries++ < 3) {
            (auth ?: return).handleChallenge(r, tx, provider, 5).also { if (method == Request.INVITE) outTx = it }.sendRequest(); return
        }
        if (method == Request.REGISTER) {
            // A 200 to REGISTER shows "ok" only while the stack lives and no call is on, since
            // state then holds the call's phase.
            if (r.statusCode == 200) { regTries = 0; if (stack != null && state != "ok" && call == null) setState("ok")
                // Renews after 270 s, 30 s before the 300 s expiry, but only if the line is still
                // "ok" when the timer fires.
                ui.postDelayed({ if (stack != null && state == "ok") Thread { try { sendRegister(300) } catch (_: Exception) { setState("error") } }.start() }, 270_000) }   // sent off the main thread, where Android forbids the network
            else if (r.statusCode >= 300) setState("error")
        } else if (method == Request.INVITE && tx === outTx) {
            // Only responses to the current INVITE transaction reach here; provisional 1xx
            // responses match neither case below.
            regTries = 0
            when {
                r.statusCode == 200 -> {
                    val d = tx.dialog; dialog = d
                    // The ACK for a 2xx reuses the INVITE's CSeq number, read from the response.
                    d.sendAck(d.createAck((r.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber))
                    media?.start(String(r.rawContent ?: ByteArray(0)))
                    ui.post { call?.answeredAt = System.currentTimeMillis(); route(); setState("incall") }
                }
                // Any final failure, such as 486 or 603, shows its code and reason and files the
                // call as unanswered.
                r.statusCode >= 300 -> ui.post { toast(app, "Qönğiroq bölmadi: ${r.statusCode} ${r.reasonPhrase}"); end() }
            }
        }
    }

    /**
     * A REGISTER timeout marks the line failed; any other timed-out request ends the call.
     */
    override fun processTimeout(e: TimeoutEvent) { if (e.clientTransaction?.request?.method == Request.REGISTER) setState("error") else ui.post { end() } }
    override fun processIOException(e: IOExceptionEvent) = setState("error")
    override fun processTransactionTerminated(e: TransactionTerminatedEvent) {}
    override fun processDialogTerminated(e: DialogTerminatedEvent) {}

    companion object {
        /**
         * One instance is kept for the process; obtain() reuses it and reattaches the new screen,
         * and it is built on the application context so it holds no activity.
         */
        private var kept: PhoneTab? = null
        fun obtain(act: Activity, prefs: Prefs, api: Api, onShowDial: () -> Unit, onState: (String) -> Unit): PhoneTab =
            (kept ?: PhoneTab(act.applicationContext, prefs)).also { kept = it; it.attach(act, api, onShowDial, onState) }
    }
}

/** G.711 µ-law audio over RTP, 20 ms packets; both sides, mixed, are kept in a WAV file when recording is on. */
private class Rtp(ctx: Context, prefs: Prefs) {
    /**
     * An ephemeral port shared by both loops; its number goes into the SDP offer or answer.
     */
    private val socket = DatagramSocket(0)
    @Volatile var muted = false
    /**
     * Both loops run while this is true; stop() clears it.
     */
    @Volatile private var on = false
    /**
     * The last frame sent, read by the receive loop to mix the local voice into the recording;
     * null while muted.
     */
    @Volatile private var mic: ShortArray? = null
    /**
     * A recording file exists only when both prefs allow it.
     */
    private val file: File? = if (prefs.recordEnabled && prefs.recordAllowed) File(ctx.cacheDir, "sip-${System.nanoTime()}.wav") else null
    /**
     * 44 zero bytes reserve room for the WAV header, which stop() writes once the data length is
     * known.
     */
    private val wav = file?.let { RandomAccessFile(it, "rw").apply { setLength(0); write(ByteArray(44)) } }

    /**
     * Offers only payload type 0 (PCMU, 8000 Hz), on the socket's port.
     */
    fun sdp(ip: String) = "v=0\r\no=- 1 1 IN IP4 $ip\r\ns=-\r\nc=IN IP4 $ip\r\nt=0 0\r\nm=audio ${socket.localPort} RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"

    fun start(remoteSdp: String) {
        // Takes the first connection address and audio port from the remote SDP; if either is
        // missing, no audio runs.
        val ip = Regex("c=IN IP4 (\\S+)").find(remoteSdp)?.groupValues?.get(1) ?: return
        val port = Regex("m=audio (\\d+)").find(remoteSdp)?.groupValues?.get(1)?.toInt() ?: return
        val to = InetSocketAddress(InetAddress.getByName(ip), port)
        // The 500 ms receive timeout lets the receive loop re-check on.
        on = true; socket.soTimeout = 500
        Thread {
            // Reading 160 samples blocks about 20 ms at 8000 Hz, which paces sending; if the
            // recorder can't be made, it is null and silence is sent.
            val rec = try { @Suppress("MissingPermission") AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200).apply { startRecording() } } catch (_: Exception) { null }
            val pcm = ShortArray(160); var seq = 0; var ts = 0
            while (on) {
                val n = rec?.read(pcm, 0, 160) ?: 0
                // With no input, sends silence and sleeps 20 ms to keep the same pace.
                if (n <= 0) { pcm.fill(0); Thread.sleep(20) }
                // 172 bytes: a 12-byte RTP header, then 160 µ-law bytes. The first byte marks RTP
                // version 2, and bytes 2–3 hold the sequence number.
                val pkt = ByteArray(172); pkt[0] = 0x80.toByte(); pkt[2] = (seq shr 8).toByte(); pkt[3] = seq.toByte()
                // The timestamp goes big-endian into bytes 4–7; it grows by 160 samples per
                // packet.
                for (i in 0..3) pkt[4 + i] = (ts shr (24 - 8 * i)).toByte()
                pkt[8] = 0x51
                // Muted frames send 0xFF, the µ-law code for silence (ulaw(0) returns 0xFF).
                for (i in 0 until 160) pkt[12 + i] = if (muted) 0xFF.toByte() else ulaw(pcm[i].toInt())
                seq++; ts += 160
                // A copy is kept because pcm is refilled on the next pass.
                try { socket.send(DatagramPacket(pkt, pkt.size, to)); mic = if (muted) null else pcm.copyOf() } catch (_: Exception) {}
            }
            rec?.release()
        }.start()
        Thread {
            val track = try { AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM).apply { play() } } catch (_: Exception) { null }
            val buf = ByteArray(1500)
            // A timeout just loops again; any other error, such as the socket being closed by
            // stop(), ends the loop.
            while (on) try {
                val p = DatagramPacket(buf, buf.size); socket.receive(p)
                // Payload after the 12 header bytes, decoded byte by byte.
                val pcm = ShortArray(p.length - 12) { unulaw(buf[12 + it]) }
                track?.write(pcm, 0, pcm.size)
                // Mixes each received sample with the matching sample of the last sent frame,
                // clamped to 16 bits, so the recording holds both sides.
                val m = mic; keep(ShortArray(pcm.size) { (pcm[it] + (m?.getOrNull(it) ?: 0)).coerceIn(-32768, 32767).toShort() })
            } catch (_: java.net.SocketTimeoutException) {} catch (_: Exception) { break }
            track?.release()
        }.start()
    }

    /**
     * Writes samples little-endian: each even byte index takes the low byte and each odd index the
     * high byte of sample index/2. Synchronized with stop(), so the header is never written in the
     * middle of a write.
     */
    @Synchronized private fun keep(pcm: ShortArray) { wav?.write(ByteArray(pcm.size * 2) { (pcm[it / 2].toInt() shr (8 * (it % 2))).toByte() }) }

    /** Stops both directions; returns the recording with its WAV header, or null. */
    @Synchronized fun stop(): File? {
        on = false; socket.close()
        val w = wav ?: return null
        // Data size is the file length minus the reserved header.
        val data = (w.length() - 44).toInt()
        // A 44-byte PCM WAV header: mono, 8000 Hz, 16-bit, byte rate 16000, block align 2. The
        // RIFF size is 36 plus the data, so 1 s of audio (16000 bytes) gives 16036.
        val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        w.seek(0); w.write(h.array()); w.close()
        // Returns no file when nothing was recorded.
        return file?.takeIf { data > 0 }
    }

    /**
     * G.711 µ-law: take the sign, clip to 32635, add bias 0x84, find the highest set bit for the
     * exponent, keep four mantissa bits, and invert everything. For example, 0 becomes 132, with
     * exponent 0 and mantissa 0, and inverts to 0xFF.
     */
    private fun ulaw(sample: Int): Byte {
        var x = sample; val sign = if (x < 0) { x = -x; 0x80 } else 0
        x = minOf(x, 32635) + 0x84
        var exp = 7; var mask = 0x4000
        while (exp > 0 && x and mask == 0) { exp--; mask = mask shr 1 }
        return (sign or (exp shl 4) or ((x shr (exp + 3)) and 0x0F)).inv().toByte()
    }

    /**
     * The inverse of ulaw: 0xFF inverts to 0, giving t = 132 shifted by exponent 0, and
     * subtracting the bias gives 0.
     */
    private fun unulaw(b: Byte): Short {
        val u = b.toInt().inv() and 0xFF
        val t = (((u and 0x0F) shl 3) + 0x84) shl ((u and 0x70) shr 4)
        return (if (u and 0x80 != 0) 0x84 - t else t - 0x84).toShort()
    }
}
