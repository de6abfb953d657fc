/*
 * Small shared parts: language (Lang), fonts (Fonts), runtime permissions (Perm), the phone's SIM
 * cards (Sims) and one captured call waiting for upload (CallRecord).
 */
package uz.siptell.moizvonki

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import java.net.URLEncoder

/** Uzbek is the source language; with [ru] on, whole phrases come from ExactTranslations. */
object Lang {
    @Volatile var ru = false
    private val table by lazy { ExactTranslations() }
    fun t(s: String): String = if (ru) table[s] ?: s else s
}

object Fonts {
    fun semibold(ctx: Context): Typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    fun medium(ctx: Context): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /** Gives every text under [v] the medium face, keeping bold texts bold. */
    fun apply(v: View) {
        if (v is TextView) v.typeface = if (v.typeface?.isBold == true) semibold(v.context) else medium(v.context)
        if (v is ViewGroup) for (i in 0 until v.childCount) apply(v.getChildAt(i))
    }
}

object Perm {
    val required = listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)
    val optional = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS) +
        (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
    fun has(ctx: Context, p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    fun missing(ctx: Context) = required.filter { !has(ctx, it) }
}

object Sims {
    /** Active SIM cards as "slot:carrier:number"; empty without READ_PHONE_STATE. */
    fun list(ctx: Context): List<String> = try {
        if (!Perm.has(ctx, Manifest.permission.READ_PHONE_STATE)) emptyList()
        else ctx.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty()
            .map { "${it.simSlotIndex + 1}:${it.carrierName ?: ""}:${it.number ?: ""}" }
    } catch (_: Exception) { emptyList() }
    /** The X-Sims header value, URL-encoded so carrier names travel as ASCII. */
    fun header(ctx: Context): String = URLEncoder.encode(list(ctx).joinToString(";"), "UTF-8")
}

data class CallRecord(
    val clientId: String, val direction: String, val number: String, val startedAt: Long,
    val duration: Int, val answered: Boolean, val source: String = "phone", val hasAudio: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().put("clientId", clientId).put("direction", direction).put("number", number)
        .put("startedAt", startedAt).put("duration", duration).put("answered", answered).put("source", source).put("hasAudio", hasAudio)
    companion object {
        fun fromJson(o: JSONObject) = CallRecord(o.getString("clientId"), o.getString("direction"), o.getString("number"),
            o.getLong("startedAt"), o.optInt("duration"), o.optBoolean("answered"), o.optString("source", "phone"), o.optBoolean("hasAudio"))
    }
}
