/*
 * Foreground service that turns finished phone calls into CallRecords in the CallQueue, with audio
 * from the phone's recorder folder or its own microphone recording, and uploads the queues. Each
 * start runs one upload pass; CallEvents forwards phone state changes and starts it after boot.
 */
package uz.siptell.moizvonki

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.telephony.TelephonyManager
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

class CallService : Service() {
    private lateinit var prefs: Prefs
    private lateinit var queue: CallQueue
    private val worker = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    private var call: Active? = null
    private var recorder: MediaRecorder? = null
    private var lastState = TelephonyManager.EXTRA_STATE_IDLE

    private class Active(val inbound: Boolean, var number: String, val startedAt: Long, var answeredAt: Long = 0, var mic: File? = null)

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this); queue = CallQueue(this)
        val nm = getSystemService(NotificationManager::class.java)
        val b = if (Build.VERSION.SDK_INT >= 26) {
            nm!!.createNotificationChannel(NotificationChannel("siptell", Lang.t("Qönğiroqlar yozilmoqda"), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "siptell")
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        startForeground(1, b.setSmallIcon(R.drawable.ic_stat).setContentTitle(Lang.t("Qönğiroqlar avtomatik yoziladi")).setOngoing(true).build())
        running = true
    }

    override fun onDestroy() { running = false; stopMic(); worker.shutdown(); super.onDestroy() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(TelephonyManager.EXTRA_STATE)?.let { onPhoneState(it, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: "") }
        if (!prefs.paired) { stopSelf(); return START_NOT_STICKY }
        worker.execute { sync() }
        return START_STICKY
    }

    /** RINGING starts an inbound call, OFFHOOK answers it or starts an outbound one, IDLE ends it. */
    private fun onPhoneState(state: String, number: String) {
        val now = System.currentTimeMillis()
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> if (call == null) call = Active(true, number, now)
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                val c = call ?: Active(false, number, now).also { call = it }
                if (c.number.isEmpty()) c.number = number
                if (c.answeredAt == 0L) { c.answeredAt = now; if (lastState != state) startMic(c) }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> call?.let { c ->
                call = null; stopMic()
                val log = lastLog(c.startedAt)
                val number = c.number.ifEmpty { log?.first ?: "" }
                val duration = log?.second ?: if (c.answeredAt > 0) ((now - c.answeredAt) / 1000).toInt() else 0
                val rec = CallRecord(UUID.randomUUID().toString(), if (c.inbound) "inbound" else "outbound", number,
                    c.startedAt, duration, c.answeredAt > 0 && (c.inbound || duration > 0))   // an outgoing call is off-hook from the dialling on
                worker.execute { capture(rec, c.mic) }
            }
        }
        lastState = state
    }

    /** Files the call unless its number is never recorded; audio follows the settings and policy. */
    private fun capture(rec: CallRecord, mic: File?) {
        if (prefs.noRecord(rec.number) || (prefs.skipContacts && isContact(rec.number))) { mic?.delete(); queue.remove(rec.clientId); return }
        var audio: File? = null
        if (rec.answered && prefs.recordEnabled && prefs.recordAllowed) {
            val phoneFile = if (prefs.recordMethod == "mic") null else recorderFile(rec.startedAt)
            if (phoneFile != null) { prefs.recordMethod = "phone"; mic?.delete(); audio = phoneFile }
            else if (mic != null && mic.length() > 0) { prefs.recordMethod = "mic"; audio = mic }
        }
        if (audio == null) mic?.delete()
        queue.add(rec.copy(hasAudio = audio != null), audio)
        sync()
    }

    private fun startMic(c: Active) {
        if (prefs.recordMethod == "phone" || !prefs.recordEnabled || !prefs.recordAllowed || !Perm.has(this, Manifest.permission.RECORD_AUDIO)) return
        try {
            val f = File(cacheDir, "mic-${c.startedAt}.3gp")
            @Suppress("DEPRECATION")
            recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(f.absolutePath); prepare(); start()
            }
            c.mic = f
            if (prefs.speaker) getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn = true
        } catch (_: Exception) { recorder?.release(); recorder = null }
    }

    private fun stopMic() {
        recorder?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        recorder = null
    }

    /** Number and duration of the newest call-log entry since [since]. */
    private fun lastLog(since: Long): Pair<String, Int>? = try {
        if (!Perm.has(this, Manifest.permission.READ_CALL_LOG)) null
        else contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION),
            CallLog.Calls.DATE + " >= ?", arrayOf((since - 5000).toString()), CallLog.Calls.DATE + " DESC")?.use {
            if (it.moveToFirst()) (it.getString(0) ?: "") to it.getInt(1) else null
        }
    } catch (_: Exception) { null }

    private fun isContact(number: String) = Perm.has(this, Manifest.permission.READ_CONTACTS) && try {
        contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use { it.count > 0 } == true
    } catch (_: Exception) { false }

    /** The newest audio file made after the call began, from the chosen folder or the usual ones. */
    private fun recorderFile(since: Long): File? {
        val tree = prefs.recordFolder; val out = File(cacheDir, "phone-$since.3gp")
        if (tree.isNotEmpty()) return try {
            val t = Uri.parse(tree)
            val kids = DocumentsContract.buildChildDocumentsUriUsingTree(t, DocumentsContract.getTreeDocumentId(t))
            contentResolver.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                null, null, null)?.use { c ->
                var best: String? = null; var at = since
                while (c.moveToNext()) if (c.getLong(1) >= at) { at = c.getLong(1); best = c.getString(0) }
                best?.let { id -> out.also { f ->
                    contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(t, id))!!.use { i -> f.outputStream().use { i.copyTo(it) } } } }
            }
        } catch (_: Exception) { null }
        val root = Environment.getExternalStorageDirectory()
        return listOf("Recordings/Call", "Call", "MIUI/sound_recorder/call_rec", "Music/Recordings/Call Recordings", "Recordings")
            .flatMap { File(root, it).listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.lastModified() >= since && it.length() > 0 }.maxByOrNull { it.lastModified() }
            ?.let { src -> src.copyTo(out, overwrite = true) }
    }

    private fun onWifi() = getSystemService(ConnectivityManager::class.java)!!.let { cm ->
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Queues SMS sent from the phone since the last look; the first look only marks the time. */
    private fun sentSms() {
        if (!Perm.has(this, Manifest.permission.READ_SMS)) return
        val since = prefs.smsSince.toLongOrNull() ?: run { prefs.smsSince = System.currentTimeMillis().toString(); return }
        var last = since
        val sms = SmsQueue(this)
        try {
            contentResolver.query(android.provider.Telephony.Sms.Sent.CONTENT_URI, arrayOf("address", "body", "date"), "date > ?",
                arrayOf(since.toString()), "date ASC")?.use { c ->
                while (c.moveToNext()) { last = c.getLong(2); sms.add(prefs, "outbound", c.getString(0) ?: "", c.getString(1) ?: "", last) }
            }
        } catch (_: Exception) {}
        prefs.smsSince = last.toString()
    }

    /** One upload pass: policy, calls oldest first, then SMS. Transient errors retry in a minute. */
    private fun sync() {
        if (!prefs.paired || (!prefs.mobileSync && !onWifi())) return
        val api = Api(this, prefs)
        try {
            try { api.me() } catch (e: ApiException) { if (e.unauthorized) throw e }
            for (rec in queue.pending()) try {
                try { api.uploadCall(rec, queue.audioFile(rec.clientId)) }   // audio too big or refused: the call goes without it
                catch (e: ApiException) { if (rec.hasAudio && (e.code == 413 || e.code == 415)) api.uploadCall(queue.dropAudio(rec), null) else throw e }
                queue.remove(rec.clientId)
            } catch (e: ApiException) { if (e.permanent && !e.unauthorized) queue.moveToFailed(rec.clientId) else throw e }
            sentSms(); SmsQueue(this).flush(api)
        } catch (e: ApiException) {
            if (e.unauthorized) { ui.post { stopSelf() }; return }
            ui.postDelayed({ if (running) worker.execute { sync() } }, 60_000)
        }
    }

    companion object {
        @Volatile var running = false
        /** Starts (or wakes) the service; [event] hands it a phone state change. */
        fun start(ctx: Context, event: Intent? = null) {
            val i = Intent(ctx, CallService::class.java).apply { event?.let { putExtras(it) } }
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
        /** Files a finished SIP call with its recording and starts an upload pass. */
        fun sipCall(ctx: Context, rec: CallRecord, audio: File?) {
            val p = Prefs(ctx)
            if (p.noRecord(rec.number)) { audio?.delete(); return }
            val ok = audio != null && p.recordEnabled && p.recordAllowed
            if (!ok) audio?.delete()
            CallQueue(ctx).add(rec.copy(hasAudio = ok), if (ok) audio else null)
            start(ctx)
        }
    }
}

/** Starts the service after boot and hands it each phone state change. */
class CallEvents : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Prefs(context).paired) return
        try { CallService.start(context, intent.takeIf { it.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED }) } catch (_: Exception) {}
    }
}
