/*
 * Drives CallService, SmsReceiver and the call and SMS queues under Robolectric against a
 * StubServer paired in start(), then checks what arrived on the server. Each test feeds
 * phone-state intents, SMS PDUs or queue entries, and then polls with Screen.waitFor. That call
 * keeps idling the main looper until the server's lists or the queue counts settle, because the
 * uploads run off the main thread. The phone, pass and call helpers all use one lazily created
 * service, so state the service keeps carries over from one intent to the next within a test.
 */
package uz.siptell.moizvonki

import android.Manifest
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CallLog
import android.provider.Telephony
import android.telephony.TelephonyManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.siptell.stub.Screen
import uz.siptell.stub.StubServer
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** A call log whose newest entry is a call to +998935556677 that lasted 0 s. */
class CallLogBook : PhoneBook() {
    /**
     * Ignores the uri, selection and order, and returns one row filled into the requested columns
     * in order. MatrixCursor throws unless exactly two columns are asked for, and the first gets
     * the number, the second the 0 duration.
     */
    override fun query(uri: Uri, cols: Array<out String>?, where: String?, args: Array<out String>?, order: String?) = MatrixCursor(cols).apply { addRow(arrayOf<Any>("+998935556677", 0)) }
}

/** The call service's capture and upload, and the rules that decide what is quiet, recorded and sent. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Reassigned by the outage test; onServer reads this field, so it checks whichever server is
     * current.
     */
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var prefs: Prefs
    /**
     * A new CallQueue is built on every read.
     */
    val queue get() = CallQueue(app)

    /**
     * Pairing consumes "KOD-1", so the server then holds exactly one token, the one stored through
     * prefs.
     */
    @Before fun start() { server = StubServer(0, listOf("KOD-1")); prefs = Prefs(app); Api(app, prefs).pair(server.url, "KOD-1") }
    @After fun stop() = server.stop()

    /**
     * Created on first use; later intents and the revoked-token check all see this one instance.
     */
    val service by lazy { Robolectric.buildService(CallService::class.java).create() }
    fun phone(state: String, number: String = "") =
        service.withIntent(Intent().putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)).startCommand(0, 1)
    /**
     * Starts the service with no phone state; tests use it only to set pending uploads going, then
     * wait for the queues to drain.
     */
    fun pass() = service.withIntent(Intent()).startCommand(0, 1)
    fun call(number: String) = listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE).forEach { phone(it, number) }
    /**
     * Only calls posted by the app carry a clientId, and an inbound call is matched by its "from"
     * number.
     */
    fun onServer(number: String) = server.calls.firstOrNull { it.optString("from") == number && it.has("clientId") }

    @Test fun finishedCallWithItsRecordingReachesTheServer() {
        prefs.myNumber = "+998901234567"
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+998901112233")
        // The recording is written after the ring and dated a second ahead. Its 2000 bytes of
        // value 7 let the uploaded size be checked exactly.
        File(Environment.getExternalStorageDirectory(), "Recordings/Call/call.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000) { 7 }); setLastModified(System.currentTimeMillis() + 1000) }
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK); phone(TelephonyManager.EXTRA_STATE_IDLE)
        // StubServer sets hasRecording only once the audio POST succeeds, so this waits for both
        // the record and its audio.
        Screen.waitFor { queue.count() == 0 && onServer("+998901112233")?.optBoolean("hasRecording") == true }
        val id = onServer("+998901112233")!!.getString("clientId")
        assertEquals(2000, server.audio.getValue(id).size); assertEquals("answered", onServer("+998901112233")!!.getString("status"))
        assertEquals("phone", prefs.recordMethod); assertEquals("+998901234567", onServer("+998901112233")!!.getString("myNumber"))
        // From here a call with no number is expected to be read from CallLogBook as an outbound,
        // zero-second call to +998935556677.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG); Robolectric.setupContentProvider(CallLogBook::class.java, CallLog.AUTHORITY)
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK); phone(TelephonyManager.EXTRA_STATE_IDLE)   // dialled, never answered
        Screen.waitFor { server.calls.any { it.optString("to") == "+998935556677" } }
        assertEquals("no_answer", server.calls.single { it.optString("to") == "+998935556677" }.getString("status"))
    }

    @Test fun noRecordNumbersAreNeitherRecordedNorSent() {
        // The local, spaced form must still match +998901112233. The second call arriving proves
        // uploads ran, so the missing first one is not a timing effect.
        prefs.myNoRecord = "90 111 22 33"
        call("+998901112233"); call("+998935556677")
        Screen.waitFor { onServer("+998935556677") != null && queue.count() == 0 }
        assertEquals(null, onServer("+998901112233"))
    }

    @Test fun refusedCallLandsInFailedTooBigAudioIsDroppedAndTheRestGoOn() {
        server.maxAudio = 1000
        // A blank number gets a 400 from StubServer, so this record should end in the failed list
        // while the others still go out.
        queue.add(CallRecord("bad", "inbound", "", 1000, 0, false), null)
        queue.add(CallRecord("good", "inbound", "+998935556677", 2000, 5, true), null)
        // Its 2000 bytes exceed maxAudio of 1000 and get a 413. The call itself is kept, but
        // without audio.
        queue.add(CallRecord("big", "inbound", "+998977770000", 3000, 9, true, hasAudio = true), File(app.cacheDir, "big.3gp").apply { writeBytes(ByteArray(2000)) })
        pass()
        Screen.waitFor { queue.count() == 0 }
        assertEquals(1, queue.failedCount()); assertTrue(onServer("+998935556677") != null)
        assertFalse(onServer("+998977770000")!!.getBoolean("hasRecording")); assertTrue(server.audio.isEmpty())
    }

    @Test fun callsWaitWhileTheServerIsDownAndGoWhenItIsBack() {
        // The port and tokens are kept so that the restarted server has the same URL and accepts
        // the token already paired.
        val port = URL(server.url).port; val tokens = server.tokens.toList()
        server.stop()
        call("+998935556677")
        Screen.waitFor { queue.count() == 1 }
        // A pause and an idle while the server is down must leave the call still queued.
        Thread.sleep(500); Screen.idle(); assertEquals(1, queue.count())
        server = StubServer(port, emptyList()).also { it.tokens += tokens }
        // Advances the main looper's clock by 61 seconds so that work delayed on it becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Screen.waitFor { queue.count() == 0 }
        assertTrue(onServer("+998935556677") != null)
    }

    @Test fun revokedTokenUnpairsAndStopsTheService() {
        // With no tokens every request gets a 401, which should unpair the app, stop the service
        // and leave the call queued.
        server.tokens.clear()
        call("+998935556677")
        Screen.waitFor { !prefs.paired && shadowOf(service.get()).isStoppedBySelf && queue.count() == 1 }
    }

    @Test fun incomingSmsIsQueuedThenSentButServiceSendersAreNot() {
        fun deliver(from: String, text: String) = SmsReceiver().onReceive(app, Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(from, text))).putExtra("format", "3gpp"))
        // The short sender "9999" is expected to be skipped, so only one message is queued.
        deliver("+998935556677", "Salom"); deliver("9999", "Kod: 1234")
        assertEquals(1, SmsQueue(app).count())
        pass()
        Screen.waitFor { SmsQueue(app).count() == 0 }
        assertEquals(listOf("+998935556677" to "Salom"), server.sms.map { it.getString("number") to it.getString("text") })
    }

    @Test fun smsSkipRules() {
        val q = SmsQueue(app)
        // A named sender such as "Bank" is refused before any number rule applies.
        assertFalse(q.add(prefs, "inbound", "Bank", "x", 1))
        prefs.myNoRecord = "+998 90 111-22-33"
        assertFalse(q.add(prefs, "inbound", "998901112233", "x", 1))
        prefs.smsToCrm = false; assertFalse(q.add(prefs, "inbound", "+998935556677", "x", 1))
        // me() fetches the policy with smsAllowed false into prefs, which add then honours.
        prefs.smsToCrm = true; server.policy.put("smsAllowed", false); Api(app, prefs).me()
        assertFalse(q.add(prefs, "inbound", "+998935556677", "x", 1))
        assertEquals(0, q.count())
    }

    @Test fun quietHoursCrossMidnightAndCoverWeekends() {
        // Moves today's calendar to the given weekday, hour and minute of the current week;
        // seconds stay as they are.
        fun at(day: Int, h: Int, m: Int = 0) = Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, day); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }
        val mon = Calendar.MONDAY; val sat = Calendar.SATURDAY
        assertFalse(prefs.quietNow(at(mon, 23)))
        prefs.quietOn = true; prefs.quietFrom = 22 * 60; prefs.quietTo = 7 * 60
        // A 22:00 to 07:00 window crosses midnight: 23:30 and 06:59 are quiet, and 07:00 is not,
        // so the end is exclusive.
        assertEquals(listOf(true, true, false, false), listOf(at(mon, 23, 30), at(mon, 6, 59), at(mon, 7), at(mon, 12)).map { prefs.quietNow(it) })
        prefs.quietFrom = 9 * 60; prefs.quietTo = 13 * 60
        // For 09:00 to 13:00, 12:00 is quiet but 13:00 is not, and Saturday 14:00 is outside it
        // until weekends is set.
        assertEquals(listOf(true, false, false), listOf(at(mon, 12), at(mon, 13), at(sat, 14)).map { prefs.quietNow(it) })
        prefs.weekends = true; assertTrue(prefs.quietNow(at(sat, 14)))
        prefs.dndOn = true; assertTrue(prefs.quietNow(at(mon, 14)))
    }

    /** A 3GPP SMS-DELIVER PDU with an international sender and UCS-2 text. */
    private fun pdu(from: String, text: String): ByteArray {
        // An odd digit count gets an F filler, then each pair is swapped, so "998935556677"
        // becomes "998953556677" as semi-octets.
        val d = from.trimStart('+'); val bcd = (d + if (d.length % 2 == 1) "F" else "").chunked(2).joinToString("") { it.reversed() }
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // Gives no SMSC and first octet 04 (SMS-DELIVER), the sender length in digits, then type
        // 91 for "+" numbers and 81 otherwise. After that come PID 00, DCS 08 for UCS-2, a fixed
        // seven-octet timestamp and the text length in bytes.
        val hex = "0004" + "%02X".format(d.length) + (if (from.startsWith("+")) "91" else "81") + bcd + "0008" + "62125221000000" + "%02X".format(ud.size)
        // Parses the header hex into bytes and appends the UTF-16BE text unchanged as user data.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + ud
    }
}
