/*
 * Shows a list of leads fetched with api.leads() and, when a row is tapped, a detail card for that
 * lead with its stages from api.leadStages() and buttons to call, send SMS, open the lead's link,
 * add a note or set a task. Each network call runs on a plain Thread and hands its result to the
 * main-thread Handler, which writes the shared state fields and calls render(). render() clears
 * and rebuilds the whole screen from those fields and picks the card view whenever `card` is
 * non-null. Note, task and stage changes all go through leadAction(), which lets only one request
 * run at a time, and a successful stage change makes the next show() fetch the list again.
 */
package uz.siptell.moizvonki

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject

/**
 * "Lidlar" tabi — CRM bitimlari. Kabinetdagi admin
 * foydalanuvchini CRM foydalanuvçisiga biriktirgan bo'lsa,
 * shu yerda o'zining bitimlari ko'rinadi va boshqariladi:
 * bosqiçni o'zgartirish, vazifa/izoh qo'shish, tel raqamga qo'ng'iroq,
 * SMS yuborish.
 */
class LeadsTab(
    private val act: Activity,
    private val api: Api,
    private val prefs: Prefs,
    private val onCall: (phone: String) -> Unit,
) {
    /**
     * Root view that the host places on screen. Its visibility decides whether a finished
     * background call redraws the screen.
     */
    val view = LinearLayout(act)

    private val head = FrameLayout(act)
    private val list = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(act, 18), dp(act, 14), dp(act, 18), dp(act, 120))
    }
    private val scroll = ScrollView(act).apply {
        isFillViewport = true
        addView(list)
    }

    /**
     * List state. `loadedAt` of 0 marks the list as stale, and `loading` stops a second fetch from
     * starting while one is running.
     */
    private var result: LeadsResult? = null
    private var error = ""
    private var loading = false
    private var loadedAt = 0L

    /**
     * Card state. A non-null `card` switches render() to the detail view, and `stages` stays null
     * until the stages for that lead arrive.
     */
    private var card: LeadItem? = null
    private var stages: LeadStages? = null
    private var cardError = ""
    /**
     * Set while a lead action request is running. Taps that arrive in the meantime are ignored
     * without any message.
     */
    private var busy = false

    /**
     * Background threads post here so that state changes and view updates happen only on the main
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    init {
        view.orientation = LinearLayout.VERTICAL
        view.background = Backdrop()
        view.addView(head)
        view.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /** Tab ochilganda */
    fun show() {
        render()
        // With a card open, the list is left alone. Otherwise refresh(false) still returns early
        // if the last load ended less than a minute ago.
        if (card == null) refresh(false)
    }

    /** Orqaga tugma boshqaruvi: True = card ochiq bo'lgan, o'zimiz yopdik */
    fun handleBack(): Boolean {
        // Returning false tells the caller that no card was open, so the back press is the
        // caller's to handle.
        if (card == null) return false
        card = null
        render()
        return true
    }

    private fun refresh(force: Boolean) {
        if (loading) return
        // Example: if the last load finished 30 s ago, a non-forced call stops here. When loadedAt
        // is 0, the check always passes.
        if (!force && System.currentTimeMillis() - loadedAt < FRESH_MS) return
        loading = true
        render()
        Thread {
            var r: LeadsResult? = null
            var err = ""
            try {
                r = api.leads()
            } catch (e: ApiException) {
                // A 404 becomes a normal result with reason "not_connected", so the screen shows
                // an empty state instead of an error. Code 0 is treated as a failed connection.
                if (e.code == 404) r = LeadsResult("not_connected", emptyList())
                else err = if (e.code == 0) "Serverga ulanib bölmadi" else (e.message ?: "xato")
            }
            ui.post {
                // A failed refresh keeps the previous result, so the old list can appear under the
                // new error card.
                r?.let { result = it }
                error = err
                loading = false
                // The time is stored even after a failure, so show() does not retry for 60 s. The
                // retry buttons force a reload.
                loadedAt = System.currentTimeMillis()
                // A hidden tab skips redrawing, and the next show() renders the current state.
                if (view.visibility == View.VISIBLE) render()
            }
        }.start()
    }

    private fun render() {
        // Every state change rebuilds both containers from scratch. That is why the handlers only
        // change fields and then call render().
        head.removeAllViews()
        list.removeAllViews()
        val c = card
        if (c != null) renderCard(c) else renderList()
        Fonts.apply(view)
    }

    private fun renderList() {
        head.addView(screenHeader(act, "Lidlar", null, null,
            iconButton(act, R.drawable.ic_refresh, Brand.INK, 44) { refresh(true) }))

        val r = result
        // The error card goes first and does not replace a list that is already loaded.
        if (error.isNotEmpty()) {
            val ec = card(act)
            ec.addView(label(act, error, 14f, false, Brand.BAD))
            ec.addView(secondaryButton(act, "Qayta uriniş") { refresh(true) })
            list.addView(ec)
        }
        if (r != null && r.leads.isNotEmpty()) {
            val g = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                background = glass(act, Brand.R_CARD)
            }
            for ((i, l) in r.leads.withIndex()) {
                if (i > 0) g.addView(divider(act))
                g.addView(leadRow(act, l, onCall) { open(l) })
            }
            list.addView(g)
            // This only adds a note once 50 or more leads arrive. The list itself is never cut
            // short here.
            if (r.leads.size >= 50) {
                list.addView(label(act, "Oxirgi özgargan 50 ta bitim körsatilgan.",
                    12f, false, Brand.MUTED).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(act, 12), 0, 0)
                })
            }
        } else if (r == null && loading) {
            list.addView(label(act, "Yuklanmoqda…", 14f, false, Brand.MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(act, 40), 0, 0)
            })
        } else if (r != null) {
            // The result's reason picks which empty state to show, and any reason not matched here
            // gets the generic empty message.
            when (r.reason) {
                "not_connected" -> list.addView(emptyState(act, R.drawable.ic_nav_leads,
                    "CRM ulanmagan", "Kabinetga CRM ulangandan keyin bitimlaringiz şu yerda körinadi."))
                "unlinked" -> list.addView(emptyState(act, R.drawable.ic_nav_leads,
                    "Profil biriktirilmagan",
                    "Administrator sizni kabinetda CRM foydalanuvçisiga biriktirişi kerak."))
                "error" -> {
                    list.addView(emptyState(act, R.drawable.ic_nav_leads,
                        "CRM javob bermadi", "Birozdan keyin qayta urinib köring."))
                    list.addView(secondaryButton(act, "Qayta uriniş") { refresh(true) })
                }
                else -> list.addView(emptyState(act, R.drawable.ic_nav_leads,
                    "Oçiq bitim yöq", "Sizga biriktirilgan bitimlar şu yerda körinadi."))
            }
        }
    }

    private fun open(l: LeadItem) {
        card = l
        // Clearing these fields stops the previous lead's stages or error from appearing on the
        // new card before its own stages load.
        stages = null
        cardError = ""
        scroll.scrollTo(0, 0)
        render()
        loadStages(l)
    }

    private fun loadStages(l: LeadItem) {
        Thread {
            var s: LeadStages? = null
            var err = ""
            try {
                s = api.leadStages(l.id)
            } catch (e: ApiException) {
                err = if (e.code == 0) "Serverga ulanib bölmadi" else (e.message ?: "xato")
            }
            ui.post {
                // Identity check. The response is dropped if the card was closed (card is null) or
                // a different lead was opened meanwhile.
                if (card !== l) return@post   // foydalanuvchi boshqa bitimga o'tib ketgan
                s?.let { stages = it }
                cardError = err
                if (view.visibility == View.VISIBLE) render()
            }
        }.start()
    }

    private fun leadAction(l: LeadItem, action: String, body: JSONObject, done: String) {
        // `busy` is cleared only inside the posted block, so a second note, task or stage tap
        // waits until the first request finishes.
        if (busy) return
        busy = true
        Thread {
            var err = ""
            try {
                api.leadAction(l.id, action, body)
            } catch (e: ApiException) {
                err = if (e.code == 0) "Serverga ulanib bölmadi" else (e.message ?: "xato")
            }
            ui.post {
                busy = false
                Toast.makeText(act, Lang.t(if (err.isNotEmpty()) err else done),
                    Toast.LENGTH_SHORT).show()
                // Bosqiç o'zgardi — ro'yxat keyingi ochilişda qayta yuklanadi,
                // ochiq bitimning bosqiçlari esa hozir yangilanadi.
                if (err.isEmpty() && action == "stage") {
                    loadedAt = 0L
                    // Going back to the list does not fetch it again, because handleBack() only
                    // renders. The zeroed loadedAt makes the next show() fetch it.
                    if (card === l) loadStages(l)
                }
            }
        }.start()
    }

    private fun renderCard(l: LeadItem) {
        // Title fallback order is name, then contact, then the id. For example, a blank name and
        // contact with id 42 gives "Bitim #42".
        val title = l.name.ifBlank { l.contact.ifBlank { "Bitim #" + l.id } }
        head.addView(screenHeader(act, title,
            if (l.price > 0) money(l.price) else null) { handleBack() })

        // Bog'liq kontakt + amallar
        val actions = mutableListOf<View>()
        // If a contact is present, it is the row title and the phone is the subtitle. With only a
        // phone, the phone is the title and there is no subtitle.
        if (l.contact.isNotBlank() || l.phone.isNotBlank()) {
            actions.add(settingRow(act, R.drawable.ic_set_person,
                l.contact.ifBlank { l.phone }, sub = if (l.contact.isNotBlank()) l.phone else null))
        }
        if (l.phone.isNotBlank()) actions.add(settingRow(act, R.drawable.ic_nav_calls,
            "Qönğiroq qiliş", accent = Brand.PRIMARY) { onCall(l.phone) })
        if (l.phone.isNotBlank()) actions.add(settingRow(act, R.drawable.ic_nav_chat,
            "SMS yuboriş", sub = "Şablondan yoki özingiz yozasiz") {
            // With no saved templates, the SMS screen opens directly. Otherwise the template
            // picker is shown first.
            if (prefs.templates().isEmpty()) openSms(act, l.phone)
            else smsFromTemplate(act, prefs, l.phone)
        })
        if (l.url.startsWith("https://")) actions.add(settingRow(act, R.drawable.ic_open,
            "CRM'da oçiş") {
            try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l.url))) } catch (_: Exception) {}
        })
        // The action group is added only when at least one row qualifies.
        if (actions.isNotEmpty()) list.addView(group(act, *actions.toTypedArray()))

        // Bosqiç — joriy bosqiç highlight bo'ladi, bosishda o'zgaradi
        list.addView(sectionTitle(act, "Bosqiç"))
        val s = stages
        if (s != null) {
            val rows = mutableListOf<View>()
            for ((id, name) in s.stages) {
                // The current stage gets no click handler, so tapping it cannot send a stage
                // change to the stage it is already in.
                val cur = id == s.current
                rows.add(settingRow(act, if (cur) R.drawable.ic_task else R.drawable.ic_stage, name,
                    value = if (cur) "Hozir" else "",
                    valueColor = Brand.PRIMARY,
                    accent = if (cur) Brand.PRIMARY else Brand.INK, destructive = false,
                    onClick = if (cur) null else ({
                        // Sends the chosen stage id as statusId. On success, leadAction() reloads
                        // the stages so the highlight moves to the new stage.
                        leadAction(l, "stage",
                            JSONObject().put("statusId", id), "Bosqiç özgardi")
                    })))
            }
            list.addView(group(act, *rows.toTypedArray()))
        } else if (cardError.isNotEmpty()) {
            val ec = card(act)
            ec.addView(label(act, cardError, 14f, false, Brand.BAD))
            ec.addView(secondaryButton(act, "Qayta uriniş") {
                cardError = ""; render(); loadStages(l)
            })
            list.addView(ec)
        } else {
            val lc = card(act)
            lc.addView(label(act, "Yuklanmoqda…", 14f, false, Brand.MUTED))
            list.addView(lc)
        }

        // Vazifa / izoh qo'shish
        list.addView(sectionTitle(act, "Amallar"))
        list.addView(group(act,
            settingRow(act, R.drawable.ic_note, "Izoh qöşiş") { askNote(l) },
            settingRow(act, R.drawable.ic_task, "Vazifa qöyiş") { askTask(l) }))
    }

    /**
     * A multi-line input field shared by the note and task dialogs.
     */
    private fun input(hint: String): EditText = EditText(act).apply {
        this.hint = hint
        textSize = 16f
        minLines = 3
        gravity = Gravity.TOP
        background = inputBackground(act)
        setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12))
    }

    private fun box(vararg views: View): LinearLayout = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(act, 20), dp(act, 12), dp(act, 20), 0)
        for (v in views) addView(v)
    }

    private fun askNote(l: LeadItem) {
        val field = input("Izoh matni")
        AlertDialog.Builder(act)
            .setTitle(Lang.t("Izoh qöşiş"))
            .setView(box(field))
            .setPositiveButton(Lang.t("Saqlaş")) { _, _ ->
                val t = field.text.toString().trim()
                // Blank or whitespace-only text sends nothing, but the dialog still closes.
                if (t.isNotEmpty()) leadAction(l, "note",
                    JSONObject().put("text", t), "Izoh qöşildi")
            }
            .setNegativeButton(Lang.t("Bekor"), null)
            .show()
    }

    private fun askTask(l: LeadItem) {
        val field = input("Nima qiliş kerak")
        // Muddat — bir necha tayyor variant; bosishda aylanadi:
        // 30 daqiqa / 1 soat / 3 soat / ertaga.
        val opts = listOf(30 to "30 daqiqadan keyin", 60 to "1 soatdan keyin",
            180 to "3 soatdan keyin", 1440 to "Ertaga şu payt")
        // The due-time choice starts at index 1, which is 60 minutes. Each tap moves forward one
        // option and wraps around: 1→2→3→0, so three taps give 30 minutes.
        var idx = 1
        val due = label(act, opts[idx].second, 15f, true, Brand.PRIMARY).apply {
            setPadding(dp(act, 4), dp(act, 14), dp(act, 4), dp(act, 4))
            isClickable = true
            setOnClickListener {
                idx = (idx + 1) % opts.size
                text = opts[idx].second
            }
        }
        AlertDialog.Builder(act)
            .setTitle(Lang.t("Vazifa qöyiş"))
            .setView(box(field, due,
                label(act, "Muddatni özgartiriş uçun ustiga bosing", 12f, false, Brand.MUTED)))
            .setPositiveButton(Lang.t("Qöyiş")) { _, _ ->
                val t = field.text.toString().trim()
                // The due time is read from `idx` when Save is pressed, because the click listener
                // changes the same captured variable. Without any taps it sends 60.
                if (t.isNotEmpty()) leadAction(l, "task",
                    JSONObject().put("text", t).put("dueInMinutes", opts[idx].first),
                    "Vazifa qöyildi")
            }
            .setNegativeButton(Lang.t("Bekor"), null)
            .show()
    }

    companion object {
        /**
         * Freshness window for non-forced list reloads, in milliseconds.
         */
        private const val FRESH_MS = 60_000L
    }
}
