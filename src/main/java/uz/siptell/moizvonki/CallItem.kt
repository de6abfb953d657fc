/*
 * Builds an immutable call entry from one JSON object and derives answered, inbound and missed
 * from the direction and status strings. Missing fields fall back to the optX defaults. A start
 * time that cannot be parsed becomes 0.
 */
package uz.siptell.moizvonki

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class CallItem(
    val id: Long, val direction: String, val number: String,
    val status: String, val startedAt: Long, val billsec: Int,
    val mobile: Boolean,          // true = source "mobile"
    val hasRecording: Boolean,
) {
    val answered get() = status == "answered"
    val inbound get() = direction == "inbound"

    /** Пропущенный: входящий, не отвеченный и уже не звонящий. */
    val missed get() = inbound && !answered && status != "ringing"

    companion object {
        fun from(o: JSONObject): CallItem {
            val d = o.optString("direction")
            return CallItem(
                o.optLong("id"), d,
                o.optString(if (d == "inbound") "from" else "to"),
                o.optString("status"),
                parseIso(o.optString("startedAt")),
                o.optInt("billsec"),
                o.optString("source") == "mobile",
                o.optBoolean("hasRecording"),
            )
        }

        /**
         * Values shorter than 19 characters give 0; longer ones such as those with fractional
         * seconds or an offset are cut to the first 19 characters and read as UTC.
         */
        private fun parseIso(v: String): Long = try {
            if (v.length < 19) 0L else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(v.substring(0, 19))?.time ?: 0L  // всё после секунд отбрасывается, время считается UTC
        } catch (_: Exception) { 0L }
    }
}
