/*
 * Hosts the whole app in one activity, showing a pairing form until prefs report paired and a set
 * of tabbed screens afterwards. The flags `current` and `settingsOpen` decide what is visible, and
 * render() applies them. Navigation, resume and permission results all end in render(). After
 * pairing, the dial screen, four tab views and the settings view are built once, stacked in `body`
 * under a floating bottom nav bar, and then only shown or hidden. A repeating three-second tick
 * refreshes the today tab while it is in front. Returning after more than thirty seconds stopped
 * resets to the dial tab and locks settings.
 */
package uz.siptell.moizvonki

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    /**
     * DIAL is the default tab, and back presses and incoming calls fall back to it; nav order
     * comes from buildNav, not from this enum.
     */
    enum class Tab { TODAY, CALLS, DIAL, LEADS, CHAT }

    private lateinit var prefs: Prefs
    lateinit var api: Api
    private lateinit var queue: CallQueue
    private lateinit var smsQueue: SmsQueue
    /**
     * Shared call cache read by the today and calls tabs; render() refreshes it when those tabs
     * are shown and clears it when unpaired.
     */
    private lateinit var store: CallsStore

    private lateinit var pairRoot: LinearLayout
    private lateinit var pairScroll: ScrollView
    private lateinit var body: FrameLayout
    private lateinit var nav: LinearLayout
    private lateinit var navHolder: FrameLayout
    /**
     * For each tab, holds the nav icon, its caption and the icon wrapper that gets the selection
     * background; filled once by buildNav and restyled by refreshNav.
     */
    private val navItems = HashMap<Tab, Triple<ImageView, TextView, View>>()

    /**
     * Tab screens stay null until the first paired render() builds them.
     */
    private var today: TodayTab? = null
    private var calls: CallsTab? = null
    private var leads: LeadsTab? = null
    private var chat: MessagesTab? = null
    private var phone: PhoneTab? = null
    private lateinit var settings: SettingsView
    var current = Tab.DIAL
    /**
     * While true, the settings view is shown, every tab view is hidden and so is the nav bar,
     * whatever `current` holds.
     */
    private var settingsOpen = false
    /**
     * Marks that the paired screens are already built into `body`, so render() builds them only
     * once per pairing.
     */
    private var shown = false
    /**
     * Wall-clock time of the last onStop, or 0 once onResume or an incoming call has consumed it.
     */
    private var stoppedAt = 0L
    /**
     * Views inside the dial header, kept so showDialState and refreshDialHeader can restyle them;
     * they are null until buildDial runs, and both methods then return early.
     */
    private var dialState: TextView? = null
    private var dialBars: LinearLayout? = null
    private var dialActions: LinearLayout? = null
    private var dialMic: ImageView? = null
    private var dialWrap: LinearLayout? = null
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 3000 ms while posted; onResume posts it and onPause removes it, so it
     * only runs in the foreground.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (current == Tab.TODAY && !settingsOpen) today?.tick()
            ui.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = Prefs(this)
        Brand.dark = prefs.darkNow(this)
        Lang.ru = prefs.lang == "ru"
        // Theme is set before super.onCreate so the window is created with the light or dark style
        // chosen from prefs.
        setTheme(if (Brand.dark) R.style.SiptellThemeDark else R.style.SiptellTheme)
        super.onCreate(savedInstanceState)
        title = "Siptell"
        applyBrandWindow()
        api = Api(this, prefs)
        queue = CallQueue(this)
        smsQueue = SmsQueue(this)
        store = CallsStore(api)

        pairRoot = column()
        pairScroll = ScrollView(this).apply { addView(pairRoot) }

        // Takes three callbacks: close, send the queue now, and one that clears settingsOpen and
        // re-renders.
        settings = SettingsView(this, prefs, queue, smsQueue, { closeSettings() }, { sendNow() }) {
            settingsOpen = false
            render()
        }

        body = FrameLayout(this)
        nav = buildNav()
        navHolder = FrameLayout(this).apply {
            val radius = 30
            // On API 31 and newer, a blur layer fed with `body` sits under the nav, and the nav's
            // glass background is told whether that blur exists; `body` must therefore be created
            // first.
            if (Build.VERSION.SDK_INT >= 31) addView(BlurBehind(context, body), FrameLayout.LayoutParams(-1, -1))
            nav.background = glass(context, radius, Brand.nav(Build.VERSION.SDK_INT >= 31))
            addView(nav, FrameLayout.LayoutParams(-1, -2))
            // Rounded background plus clipToOutline clips both the blur and the nav to 30-radius
            // corners.
            background = context.rounded(0, radius)
            clipToOutline = true
            elevation = dp(10).toFloat()
        }

        val contentFrame = FrameLayout(this).apply {
            addView(body, FrameLayout.LayoutParams(-1, -1))
            // The nav floats over the bottom of the full-size `body`, so content at the bottom of
            // `body` can sit under the bar.
            addView(navHolder, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                leftMargin = dp(14); rightMargin = dp(14); bottomMargin = dp(12)
            })
        }
        setContentView(contentFrame)
        // Handles the launch intent here; onNewIntent handles intents that reach an already
        // running instance.
        debugSms(intent)
        incomingSip(intent)
        if (prefs.paired && savedInstanceState == null) askPermissions()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        debugSms(intent); incomingSip(intent)
    }

    private fun incomingSip(intent: Intent?) {
        // Acts only when the intent carries sip_incoming=true.
        if (intent == null || !intent.getBooleanExtra("sip_incoming", false)) return
        // API 27+ uses the activity methods; older versions use the equivalent window flags, so
        // the screen shows over the lock screen and turns on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                               WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // Does not render; the onResume that follows does. Zeroing stoppedAt keeps that resume
        // from treating the time stopped as a timeout that locks settings.
        current = Tab.DIAL
        settingsOpen = false
        stoppedAt = 0L
    }

    override fun onStop() {
        stoppedAt = System.currentTimeMillis()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val stopLimitMs = 30_000L
        // Example: stopped, then resumed 40 s later gives 40000 > 30000, so the dial tab is
        // forced, settings are closed and locked; after 20 s the state is kept.
        if (stoppedAt > 0L && System.currentTimeMillis() - stoppedAt > stopLimitMs) {
            current = Tab.DIAL; settingsOpen = false; settings.lock()
        }
        // Resetting to 0 means a resume with no stop before it, such as after a plain pause, never
        // triggers the reset.
        stoppedAt = 0L
        render()
        // Starts the service only when paired and its running flag is off.
        if (prefs.paired && !CallService.running) startServiceSafely()
        if (prefs.paired) store.refresh()
        phone?.resume()
        phone?.setVisible(true)
        ui.post(tick)
    }

    override fun onPause() {
        phone?.setVisible(false)
        // Removes every pending post of `tick`, so repeated onResume posts cannot pile up.
        ui.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Detaches rather than destroys; destroy is called only by render() when pairing is lost.
        phone?.detach(); phone = null
        super.onDestroy()
    }

    @Deprecated("Orqaga tugmasi: sozlamalar yopiladi, keyin «Dialpad» yorliğiga qaytadi")
    override fun onBackPressed() {
        // Back is used up step by step: settings handle their own back or close; leads and chat
        // may take it; any other tab returns to dial; only on dial, or when unpaired, does the
        // default behaviour run.
        if (prefs.paired && settingsOpen) { if (!settings.handleBack()) closeSettings(); return }
        if (prefs.paired && current == Tab.LEADS && leads?.handleBack() == true) return
        if (prefs.paired && current == Tab.CHAT && chat?.handleBack() == true) return
        if (prefs.paired && current != Tab.DIAL) { select(Tab.DIAL); return }
        super.onBackPressed()
    }

    /**
     * Vertical padded container used for the pairing form.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(28))
    }

    /**
     * Builds five equal-weight clickable columns in list order, each selecting its tab, with
     * captions passed through Lang.t; tinting and highlight are left to refreshNav.
     */
    private fun buildNav(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(
                Triple(Tab.TODAY, R.drawable.ic_nav_today, "Bugun"),
                Triple(Tab.CALLS, R.drawable.ic_nav_calls, "Suhbatlar"),
                Triple(Tab.DIAL, R.drawable.ic_nav_dial, "Telefon"),
                Triple(Tab.LEADS, R.drawable.ic_nav_leads, "Lidlar"),
                Triple(Tab.CHAT, R.drawable.ic_nav_chat, "Xabarlar")
            ).forEach { (tab, icon, text) ->
                val iv = ImageView(context).apply { setImageResource(icon); layoutParams = FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER) }
                val wrap = FrameLayout(context).apply { addView(iv); layoutParams = LinearLayout.LayoutParams(dp(56), dp(30)) }
                val tv = TextView(context).apply { this.text = Lang.t(text); textSize = 11f; gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(3), 0, 0) }
                val col = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    setPadding(0, dp(7), 0, dp(7))
                    isClickable = true; addView(wrap); addView(tv); setOnClickListener { select(tab) }
                }
                navItems[tab] = Triple(iv, tv, wrap)
                addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
    }

    /**
     * Choosing any tab also closes settings.
     */
    private fun select(tab: Tab) {
        current = tab
        settingsOpen = false
        render()
    }

    private fun openSettings() { settingsOpen = true; render() }
    private fun closeSettings() { settingsOpen = false; render() }

    /**
     * Switches to dial first so the call screen is visible, then hands the number to the phone
     * tab, which is skipped if that tab is not built.
     */
    private fun dial(number: String) {
        select(Tab.DIAL)
        phone?.dial(number)
    }

    /**
     * The only action is starting the call service; the toast just announces it.
     */
    private fun sendNow() { startServiceSafely(); toast("Navbat yuborilmoqda") }

    /**
     * Stacks a header of quick actions (weighted to fill) with the status pill on its right, a row
     * with the mic icon and signal bars, then the phone tab's view taking the remaining height.
     * Child views are stored in fields so later state changes can restyle them.
     */
    private fun buildDial(phone: PhoneTab): LinearLayout {
        val state = pill(this, "Ulanmoqda", Brand.WARN)
        dialState = state
        val bars = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
        }
        dialBars = bars
        val mic = ImageView(this).apply { setImageResource(R.drawable.ic_set_mic); layoutParams = LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(10) } }
        dialMic = mic
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        dialActions = actions
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Backdrop()
            // Leaves NAV_SPACE dp at the bottom, the area the floating nav bar overlaps.
            setPadding(0, 0, 0, dp(Brand.NAV_SPACE))
            val header = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(8), dp(14), dp(2))
                addView(actions, LinearLayout.LayoutParams(0, -2, 1f))
                addView(state)
            }
            addView(header)
            val meta = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(4), dp(18), dp(4))
                addView(mic); addView(bars)
            }
            addView(meta)
            addView(phone.view, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        return wrap
    }

    /**
     * When on, the icon and caption are tinted with the primary colour over a light primary
     * background; when off they use the ink colour and no background. Callers rebuild the row to
     * show a new state.
     */
    private fun quick(icon: Int, name: String, on: Boolean, onClick: () -> Unit): LinearLayout {
        val ink = if (on) Brand.PRIMARY else Brand.INK
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(10), dp(6), dp(10), dp(6))
            minimumWidth = dp(58)
            background = if (on) this@MainActivity.rounded(tint(Brand.PRIMARY, 26), Brand.R_BTN) else null
            val icv = ImageView(context).apply { setImageResource(icon); setColorFilter(ink); layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)) }
            addView(icv)
            val tv = this@MainActivity.label(name, 11.5f, on, ink).apply { setPadding(0, dp(3), 0, 0); setSingleLine() }
            addView(tv, LinearLayout.LayoutParams(-2, -2))
            isClickable = true; setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(4) }
        }
    }

    private fun refreshDialHeader() {
        val row = dialActions ?: return
        // The row is rebuilt from scratch each time so every highlight follows current prefs.
        row.removeAllViews()
        val quietOn = prefs.quietNow()
        row.addView(quick(R.drawable.ic_set_moon, "DND", quietOn) {
            // Toggles dndOn, but the toast and the highlight both follow quietNow() rather than
            // dndOn.
            prefs.dndOn = !prefs.dndOn
            toast(if (prefs.quietNow()) "Bezovta qilmaslik yoqildi" else "Bezovta qilmaslik öçirildi")
            refreshDialHeader()
        })
        row.addView(quick(R.drawable.ic_record, "Yozuv", prefs.recordEnabled) {
            // Opens settings and jumps straight to its record page.
            openSettings(); settings.openPage("record")
        })
        row.addView(quick(R.drawable.ic_contacts, "Kontaktlar", false) { pickContact() })
        // The mic icon turns Brand.BAD while the record-audio permission is missing.
        dialMic?.setColorFilter(if (Perm.has(this, Manifest.permission.RECORD_AUDIO)) Brand.MUTED else Brand.BAD)
        // Fonts are applied again because the row's views were just recreated.
        Fonts.apply(row)
    }

    @Suppress("DEPRECATION")
    private fun pickContact() {
        // Picks from phone-number rows, so the returned URI names one number; the result arrives
        // in onActivityResult under REQ_CONTACT. If no app can handle the pick, a toast is shown.
        try {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQ_CONTACT)
        } catch (e: Exception) { toast("Bu telefonda kontaktlar oynasi yöq") }
    }

    @Suppress("DEPRECATION")
    private fun contactPicked(uri: Uri?) {
        // A null URI returns silently.
        uri ?: return
        try {
            // Reads only the NUMBER column of the first row; a null number returns without
            // dialling, and any query failure shows a toast.
            contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
                ?.use { c -> if (c.moveToFirst()) dial(c.getString(0) ?: return) }
        } catch (_: Exception) { toast("Raqam öqilmadi") }
    }

    private fun showDialState(state: String) {
        val pill = dialState ?: return
        // An empty string counts as connecting, so a missing phone state still shows a status.
        val (text, color) = when (state) {
            "ok" -> "Onlayn" to Brand.GOOD
            "", "connecting" -> "Ulanmoqda" to Brand.WARN
            "error" -> "Oflayn" to Brand.BAD
            else -> "Suhbatda" to Brand.PRIMARY
        }
        pill.text = "●  $text"; pill.setTextColor(color)
        pill.background = rounded(tint(color, 26), 20)
        // Lit bars: ok and any unlisted in-call state give 4, empty or connecting give 1, error
        // gives 0.
        val on = when (state) { "ok" -> 4; "", "connecting" -> 1; "error" -> 0; else -> 4 }
        dialBars?.let { bars ->
            bars.removeAllViews()
            // Bar i is 3i+4 dp tall, so the heights are 7, 10, 13 and 16 dp; with state connecting
            // only the 7 dp bar takes the warn colour.
            for (i in 1..4) bars.addView(View(this).apply {
                background = this@MainActivity.rounded(if (i <= on) color else tint(Brand.INPUT, 90), 2)
                layoutParams = LinearLayout.LayoutParams(dp(4), dp(3 * i + 4)).apply { rightMargin = dp(3) }
            })
        }
        // Also rebuilds the header row so its toggles match prefs.
        refreshDialHeader()
    }

    fun render() {
        // Unpaired branch: tears down the phone tab if it was built, clears cached calls, hides
        // the nav and replaces `body` with a freshly built pairing form.
        if (!prefs.paired) {
            if (shown) {
                phone?.destroy(); phone = null; shown = false
            }
            store.clear()
            settingsOpen = false
            navHolder.visibility = View.GONE
            body.removeAllViews()
            // Clearing first keeps repeated renders from stacking duplicate forms.
            pairRoot.removeAllViews()
            renderPair()
            body.addView(pairScroll)
            Fonts.apply(body)
            return
        }

        // First paired render builds every screen once and forces `current` to DIAL. The dial view
        // is added first and never hidden; FrameLayout draws later children above it, so a visible
        // tab or settings view sits on top.
        if (!shown) {
            shown = true; current = Tab.DIAL
            body.removeAllViews()
            // The phone tab reports state changes into showDialState and can ask to switch to the
            // dial tab.
            val phoneTab = PhoneTab.obtain(this, prefs, api, { select(Tab.DIAL) }) { showDialState(it) }
            phone = phoneTab
            val todayTab = TodayTab(this, prefs, store, queue, smsQueue, { openSettings() }, { select(Tab.CALLS) }, { dial(it) }, { sendNow() })
            val callsTab = CallsTab(this, store, prefs) { dial(it) }
            val leadsTab = LeadsTab(this, api, prefs) { dial(it) }
            val chatTab = MessagesTab(this, api, prefs) { dial(it) }
            today = todayTab; calls = callsTab; leads = leadsTab; chat = chatTab
            val dialView = buildDial(phoneTab)
            dialWrap = dialView
            body.addView(dialView)
            arrayOf<ViewGroup>(todayTab.view, callsTab.view, leadsTab.view, chatTab.view, settings.view)
                .forEach { body.addView(it) }
            phoneTab.start()
            store.refresh()
        }
        // After this block only visibility changes, and the nav is hidden while settings are open.
        navHolder.visibility = if (settingsOpen) View.GONE else View.VISIBLE
        fun show(v: View?, yes: Boolean) { v?.visibility = if (yes) View.VISIBLE else View.GONE }
        show(dialWrap, !settingsOpen && current == Tab.DIAL)
        show(today?.view, !settingsOpen && current == Tab.TODAY)
        show(calls?.view, !settingsOpen && current == Tab.CALLS)
        show(leads?.view, !settingsOpen && current == Tab.LEADS)
        show(chat?.view, !settingsOpen && current == Tab.CHAT)
        show(settings.view, settingsOpen)
        if (settingsOpen) settings.render()
        else {
            when (current) {
                // Today and calls also refresh the shared store every time they are shown.
                Tab.TODAY -> { today?.render(); store.refresh() }
                Tab.CALLS -> { calls?.render(); store.refresh() }
                Tab.LEADS -> leads?.show()
                Tab.CHAT -> chat?.show()
                // A null phone state becomes "", which shows as connecting.
                Tab.DIAL -> showDialState(phone?.state ?: "")
            }
        }
        refreshNav()
        Fonts.apply(body)
    }

    private fun refreshNav() {
        // The app counts as degraded when any required permission is missing or the call service
        // flag is off; the TODAY icon then turns Brand.BAD, unless TODAY is the selected tab.
        val compromised = Perm.missing(this).isNotEmpty() || !CallService.running
        for ((tab, triple) in navItems) {
            val sel = tab == current
            val color = if (sel) Brand.PRIMARY else if (tab == Tab.TODAY && compromised) Brand.BAD else Brand.MUTED
            triple.first.setColorFilter(color)
            // Selected tab: primary-coloured icon, ink semibold caption and a tinted pill behind
            // the icon.
            triple.second.setTextColor(if (sel) Brand.INK else color)
            triple.second.typeface = if (sel) Fonts.semibold(this) else Fonts.medium(this)
            triple.third.background = if (sel) rounded(tint(Brand.PRIMARY, 30), 15) else null
        }
    }

    /**
     * Builds the code card, the connect button and the server card, in that order.
     */
    private fun renderPair() {
        pairRoot.addView(brandHeader(this, "Siptell", "Telefon qönğiroqlari va SIP raqam"))

        val card = card(this)
        card.addView(label("Telefonni ulaş", 18f, true))
        card.addView(label("Siptell kabinetida: Foydalanuvçilar -> xodim kartoçkasi -> \"Telefonni ulaş\" ni bosing va çiqqan kodni şu yerga kiriting.", 14f, false, Brand.MUTED))
        val codeInput = EditText(this).apply {
            background = inputBackground(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setHintTextColor(tint(Brand.MUTED, 200))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            hint = "ABCD-EFGH"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textSize = 24f; letterSpacing = 0.1f
        }
        card.addView(codeInput)
        val status = label("", 13f, false, Brand.BAD)
        card.addView(status)
        pairRoot.addView(card)

        val serverCard = card(this)
        serverCard.addView(label("Server manzili (odatda özgartiriş şart emas)", 12f, false, Brand.MUTED))
        val serverInput = EditText(this).apply {
            background = inputBackground(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setHintTextColor(tint(Brand.MUTED, 200))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            // Prefilled with the stored server so the usual default needs no typing.
            setText(prefs.server)
            hint = "Server manzili"
            textSize = 14f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        serverCard.addView(serverInput)

        // Declared before assignment so the click lambda can disable its own button.
        lateinit var go: LinearLayout
        go = primaryButton("Ulaş") {
            val code = codeInput.text.toString().trim()
            val server = serverInput.text.toString().trim()
            // The trimmed code must have at least 8 characters: "ABCD-EFG" passes, "ABC-123" (7)
            // fails.
            if (code.length < 8) { status.text = "Kodni töliq kiriting"; return@primaryButton }
            if (!server.startsWith("https://")) { status.text = "Server manzili https:// bilan boşlansin"; return@primaryButton }
            // Disabled so repeated taps cannot start a second request while one runs.
            go.isEnabled = false
            status.text = ""
            // Pairing runs off the main thread; results come back through `ui`. On success the
            // service starts and render() builds the paired screens once prefs report paired.
            Thread {
                try {
                    api.pair(server, code)
                    ui.post { startServiceSafely(); current = Tab.DIAL; render(); askPermissions() }
                } catch (e: ApiException) {
                    ui.post {
                        go.isEnabled = true
                        // Code 0 is reported as a failure to reach the server, with the message
                        // attached; any other code shows the server's message, or the fallback
                        // text if none.
                        status.text = if (e.code == 0) "Serverga ulanib bölmadi: ${e.message}" else e.message ?: "xato"
                    }
                }
            }.start()
        }
        pairRoot.addView(go)
        pairRoot.addView(serverCard)
    }

    fun startServiceSafely() {
        // Any exception from CallService.start becomes a toast with its message instead of
        // propagating.
        try { CallService.start(this) } catch (e: Exception) { toast("Xizmat işga tuşmadi: ${e.message}") }
    }

    private fun askPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val missing = (Perm.required + Perm.optional).filter { !Perm.has(this, it) }
        if (missing.isEmpty()) return
        requestPermissions(missing.toTypedArray(), REQ_PERMS)
    }

    @Deprecated("Eski telefonlar uçun şu yetarli")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Routes by request code: 201 to folder, 202 to ringtone, 204 to ring file (all in
        // settings), and REQ_CONTACT to contactPicked; results other than RESULT_OK are ignored.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 201 && resultCode == RESULT_OK) settings.onFolderPicked(data?.data)
        if (requestCode == REQ_CONTACT && resultCode == RESULT_OK) contactPicked(data?.data)
        if (requestCode == 204 && resultCode == RESULT_OK) settings.onRingFilePicked(data?.data)
        // The ringtone picker returns its choice as an extra, not as the data URI.
        if (requestCode == 202 && resultCode == RESULT_OK) settings.onRingtonePicked(
            data?.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        )
    }

    @Deprecated("Eski telefonlar uçun şu yetarli")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Every permission result re-renders, since the nav warning may change, and restarts the
        // service when paired; code 201 in this callback also tells the phone tab the microphone
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) phone?.onMicResult()
        render()
        if (prefs.paired) startServiceSafely()
    }

    /**
     * Text goes through Lang.t here, so callers pass the untranslated string.
     */
    private fun toast(text: String) = Toast.makeText(this, Lang.t(text), Toast.LENGTH_SHORT).show()

    private fun debugSms(intent: Intent?) {
        // A test SMS: extras debug_sms (number) and debug_sms_text; the outcome goes to DebugSmsCallback.
        val to = intent?.getStringExtra("debug_sms") ?: return
        val done = DebugSmsCallback(this)
        try {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= 31) getSystemService(android.telephony.SmsManager::class.java) else android.telephony.SmsManager.getDefault())!!
                .sendTextMessage(to, null, intent.getStringExtra("debug_sms_text") ?: "Siptell test", null, null)
            done(null)
        } catch (e: Exception) { done(e.message ?: e.javaClass.simpleName) }
    }

    companion object {
        const val REQ_PERMS = 100
        private const val REQ_CONTACT = 203
        /**
         * Four permissions map to short labels; any other falls back to the text after the last
         * dot, e.g. android.permission.CAMERA gives CAMERA.
         */
        fun permShort(p: String) = when (p) {
            Manifest.permission.RECORD_AUDIO -> "mikrofon"
            Manifest.permission.READ_PHONE_STATE -> "telefon holati"
            Manifest.permission.CALL_PHONE -> "qönğiroq qiliş"
            Manifest.permission.READ_CALL_LOG -> "qönğiroq jurnali"
            else -> p.substringAfterLast('.')
        }
    }
}
