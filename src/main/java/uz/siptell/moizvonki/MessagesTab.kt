/*
 * The messages tab: SMS conversations kept by the server (when SMS-to-CRM is on), the TeamChat
 * chats and the messengers that are not ready yet. An open SMS conversation writes through the phone's
 * SMS app, by hand or from a template; an open TeamChat chat writes through the server.
 */
package uz.siptell.moizvonki

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

class MessagesTab(act: Activity, private val api: Api, private val prefs: Prefs, private val dial: (String) -> Unit) : TabFrame(act) {
    private val ui = Handler(Looper.getMainLooper())
    private var channel = 0
    private var loading = false
    private var error = ""
    private var reason = ""
    private var conversations: List<Conversation> = emptyList()
    private var teams: List<Conversation> = emptyList()
    private var open: Conversation? = null
    private var messages: List<ChatMessage>? = null

    fun show() { render(); load() }

    fun handleBack(): Boolean {
        if (open == null) return false
        open = null; messages = null; render(); return true
    }

    /** Loads the shown channel (or the open conversation) on a worker thread. */
    private fun load() {
        if (loading || channel >= 2 || (channel == 0 && open == null && !prefs.smsToCrm)) return
        loading = true; render()
        val conv = open; val ch = channel
        Thread {
            var err = ""
            var r: Pair<String, List<Conversation>>? = null; var m: List<ChatMessage>? = null
            try {
                if (conv != null) m = api.messages(conv.phone, ch == 1) else r = if (ch == 0) api.conversations() else api.teamChat()
            } catch (e: ApiException) { err = e.shown }
            ui.post {
                loading = false
                if (ch != channel || open !== conv) { load(); return@post }
                error = err
                r?.let { reason = it.first; if (ch == 0) conversations = it.second else teams = it.second }
                if (m != null) messages = m
                render()
            }
        }.start()
    }

    private fun render() {
        head.removeAllViews(); list.removeAllViews()
        val c = open
        if (c != null) renderConversation(c) else {
            head.addView(screenHeader(act, "Xabarlar", null, null, iconButton(act, R.drawable.ic_refresh, Brand.INK, 44) { load() }))
            head.addView(chips(act, listOf("SMS", "Jamoa çati", "Messenjerlar", "Instagram"), channel) { channel = it; reason = ""; error = ""; render(); load() })
            if (error.isNotEmpty()) list.addView(card(act).apply {
                addView(label(act, error, 14f, false, Brand.BAD)); addView(secondaryButton(act, "Qayta uriniş") { load() }) })
            when (channel) { 0 -> renderSms(); 1 -> renderTeam(); 2 -> list.addView(emptyState(act, R.drawable.ic_nav_chat, "Tez orada",
                "Telegram, WhatsApp va Instagram kabinetga ulangandan keyin \"Xabarlar\" yorlığida alohida çiqadi. Hozirça bu imkoniyat tayyor emas."))
                else -> list.addView(emptyState(act, R.drawable.ic_nav_chat, "Instagram ulanmagan", "Instagram yozişmalari hali tayyor emas.")) }
        }
        Fonts.apply(view)
    }

    private fun renderSms() {
        if (!prefs.smsToCrm || reason == "sms_off") { list.addView(emptyState(act, R.drawable.ic_nav_chat, "Xabarlar",
            "SMS'larni CRM'ga yuboriş öçiq. Sozlamalar → SMS bölimida yoqing.")); return }
        if (loading && conversations.isEmpty()) { list.addView(label(act, "Yuklanmoqda…", 14f, false, Brand.MUTED)); return }
        if (conversations.isEmpty()) { list.addView(emptyState(act, R.drawable.ic_nav_chat, "Hali xabar yöq", "Mijozlar bilan SMS yozişmalari şu yerda körinadi.")); return }
        rows(conversations)
    }

    private fun rows(cs: List<Conversation>) = list.addView(group(act, *cs.map { cv ->
        settingRow(act, R.drawable.ic_nav_chat, cv.name.ifBlank { cv.phone }, cv.last,
            if (cv.at > 0) dayTitle(cv.at).let(Lang::t) else "") { open = cv; messages = null; render(); load() }
    }.toTypedArray()))

    private fun renderTeam() {
        TEAM_REASONS[reason]?.let { (title, text) -> list.addView(emptyState(act, R.drawable.ic_nav_chat, title, text)); return }
        if (loading && teams.isEmpty()) { list.addView(label(act, "Yuklanmoqda…", 14f, false, Brand.MUTED)); return }
        if (teams.isEmpty()) { list.addView(emptyState(act, R.drawable.ic_nav_chat, "Hali xabar yöq", "Mijoz yozganda suhbat şu yerda körinadi.")); return }
        rows(teams)
    }

    private fun renderConversation(c: Conversation) {
        head.addView(screenHeader(act, c.name.ifBlank { c.phone }, c.phone, null,
            iconButton(act, R.drawable.ic_nav_calls, Brand.GOOD, 44) { dial(c.phone) }) { handleBack() })
        val ms = messages
        if (ms == null) list.addView(label(act, if (error.isNotEmpty()) error else "Yuklanmoqda…", 14f, false, Brand.MUTED))
        else for (m in ms) list.addView(label(act, m.text, 15f, false, if (m.inbound) Brand.INK else android.graphics.Color.WHITE).apply {
            background = act.rounded(if (m.inbound) Brand.RAISED else Brand.PRIMARY, Brand.R_BTN)
            setPadding(dp(act, 12), dp(act, 8), dp(act, 12), dp(act, 8))
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = if (m.inbound) Gravity.START else Gravity.END; bottomMargin = dp(act, 6) })
        if (channel == 1) head.addView(EditText(act).apply {
            hint = Lang.t("Xabar yozing"); isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_SEND; background = inputBackground(act)
            setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12))
            setOnEditorActionListener { v, _, _ -> send(c, v.text.toString().trim()); true }
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(act, 18), 0, dp(act, 18), dp(act, 6)) })
        else head.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(act, 18), 0, dp(act, 18), dp(act, 6))
            addView(act.primaryButton("SMS yoziş") { openSms(act, c.phone) }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(act, 8) })
            addView(secondaryButton(act, "Şablondan") { smsFromTemplate(act, prefs, c.phone) }, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }

    /** Writes [text] to the open TeamChat chat through the server, then reloads its messages. */
    private fun send(c: Conversation, text: String) {
        if (text.isEmpty() || loading) return
        Thread {
            val err = try { api.send(c.phone, text); "" } catch (e: ApiException) { e.shown }
            ui.post { error = err; if (err.isEmpty()) messages = null; render(); if (err.isEmpty()) load() }
        }.start()
    }

    companion object {
        /** Why the server shows no TeamChat chats: the title and the hint for each reason. */
        val TEAM_REASONS = mapOf(
            "not_connected" to ("Messenjerlar ulanmagan" to "Administrator Siptell kabinetida \"Integratsiyalar → TeamChat\"ni ulaşi kerak."),
            "no_email" to ("E-mail körsatilmagan" to "Kabinetdagi profilingizga e-mail qöşilişi kerak: yozişmalar şu böyiça moslanadi."),
            "no_profile" to ("TeamChat'da profil yöq" to "TeamChat kabinetida şu e-mail bilan xodim qöşilişi kerak."),
            "unavailable" to ("TeamChat javob bermadi" to "Raqam yoki bot TeamChat kabinetida ulanadi."))
    }
}
