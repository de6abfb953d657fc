/*
 * SMS waiting to go to the CRM, one JSON file each in filesDir/sms-queue, and the receiver that
 * queues incoming SMS. Bank and operator senders (names or short codes) and no-record numbers are
 * left out, and nothing is queued while SMS-to-CRM is off or the company forbids it.
 */
package uz.siptell.moizvonki

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import org.json.JSONObject
import java.io.File
import java.util.UUID

class SmsQueue(context: Context) {
    private val dir = File(context.filesDir, "sms-queue").apply { mkdirs() }

    /** Queues one SMS unless the rules above leave it out; returns whether it was queued. */
    @Synchronized
    fun add(prefs: Prefs, direction: String, number: String, text: String, at: Long): Boolean {
        if (!prefs.smsToCrm || !prefs.smsAllowed || !personal(number) || prefs.noRecord(number)) return false
        val id = UUID.randomUUID().toString()
        File(dir, "$id.json").writeText(JSONObject().put("clientId", id).put("direction", direction)
            .put("number", number).put("text", text).put("at", at).toString())
        return true
    }

    @Synchronized
    fun count() = dir.listFiles()?.size ?: 0

    /** Sends queued SMS oldest first; permanent refusals are dropped, other errors stop the run. */
    @Synchronized
    fun flush(api: Api) {
        for (f in (dir.listFiles() ?: emptyArray()).sortedBy { it.lastModified() }) {
            try { api.sms(JSONObject(f.readText())); f.delete() }
            catch (e: ApiException) { if (e.permanent && !e.unauthorized) f.delete() else throw e }
            catch (_: org.json.JSONException) { f.delete() }
        }
    }

    companion object {
        /** A person's number: digits with an optional leading +, at least 7 of them. */
        fun personal(number: String) = Regex("\\+?[0-9]{7,15}").matches(number.replace(" ", "").replace("-", ""))
    }
}

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val prefs = Prefs(context)
        if (!prefs.paired) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val from = parts.firstOrNull()?.originatingAddress ?: return
        if (SmsQueue(context).add(prefs, "inbound", from, parts.joinToString("") { it.messageBody ?: "" }, System.currentTimeMillis()))
            try { CallService.start(context) } catch (_: Exception) {}
    }
}
