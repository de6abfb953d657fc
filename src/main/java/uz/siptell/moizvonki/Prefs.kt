/*
 * The app's settings in SharedPreferences "siptell": the pairing (server, token), appearance,
 * do-not-disturb schedule, recording and SMS choices, SMS templates and the company policy that the
 * server sends with the pairing and with every /me refresh.
 */
package uz.siptell.moizvonki

import android.content.Context
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Prefs(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("siptell", Context.MODE_PRIVATE)

    private fun str(def: String) = object : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = sp.getString(property.name, def) ?: def
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) = sp.edit().putString(property.name, value).apply()
    }
    private fun bool(def: Boolean) = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = sp.getBoolean(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = sp.edit().putBoolean(property.name, value).apply()
    }
    private fun int(def: Int) = object : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = sp.getInt(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) = sp.edit().putInt(property.name, value).apply()
    }

    var server by str(BuildConfig.DEFAULT_SERVER)
    var token by str("")
    val paired get() = token.isNotEmpty()
    var lang by str("uz")
    /** "light", "dark" or "system". */
    var theme by str("system")
    var dndOn by bool(false)
    var quietOn by bool(false)
    /** Quiet hours as minutes of the day; the span may cross midnight. */
    var quietFrom by int(22 * 60)
    var quietTo by int(8 * 60)
    var weekends by bool(false)
    var recordEnabled by bool(true)
    /** "" until the first recorded call, then "phone" (the phone's recorder file) or "mic". */
    var recordMethod by str("")
    var recordFolder by str("")
    var speaker by bool(false)
    var skipContacts by bool(false)
    var smsToCrm by bool(true)
    var mobileSync by bool(true)
    var myNoRecord by str("")
    var myNumber by str("")
    /** "standard", "phone" (a ringtone picked from the phone's list) or "custom" (a file). */
    var ringMode by str("standard")
    var ringUri by str("")
    var line by str("sip")
    var historyWeeks by int(0)
    var smsSince by str("")
    var policyJson by str("{}")

    fun darkNow(ctx: Context) = when (theme) {
        "dark" -> true; "light" -> false
        else -> ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun quietNow(now: Calendar = Calendar.getInstance()): Boolean {
        if (dndOn) return true
        val day = now.get(Calendar.DAY_OF_WEEK)
        if (weekends && (day == Calendar.SATURDAY || day == Calendar.SUNDAY)) return true
        if (!quietOn) return false
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return if (quietFrom <= quietTo) m in quietFrom until quietTo else m >= quietFrom || m < quietTo
    }

    /** Templates as (title, text) pairs, oldest first. */
    fun templates(): List<Pair<String, String>> = JSONArray(sp.getString("templates", "[]")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("title") to o.getString("text") } }
    }
    fun saveTemplates(list: List<Pair<String, String>>) = sp.edit().putString("templates",
        JSONArray(list.map { JSONObject().put("title", it.first).put("text", it.second) }).toString()).apply()

    val policy get() = JSONObject(policyJson)
    val recordAllowed get() = policy.optBoolean("recordAllowed", true)
    val smsAllowed get() = policy.optBoolean("smsAllowed", true)
    val pin get() = policy.optString("pin")
    val companyNoRecord get() = policy.optJSONArray("noRecord")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
    val sip get() = policy.optJSONObject("sip")

    /** Numbers whose calls and SMS are neither recorded nor sent, compared by their last 9 digits. */
    fun noRecord(number: String): Boolean {
        val n = digits(number)
        return n.isNotEmpty() && (myNoRecord.lines() + companyNoRecord).any { digits(it).let { d -> d.isNotEmpty() && d == n } }
    }

    fun unpair() { token = ""; policyJson = "{}" }

    companion object { fun digits(s: String) = s.filter { it.isDigit() }.takeLast(9) }
}
