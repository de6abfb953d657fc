package uz.siptell.moizvonki

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.EditText
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import uz.siptell.stub.Pbx
import uz.siptell.stub.Screen
import uz.siptell.stub.StubServer
import uz.siptell.stub.demo
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** A phone book of two contacts, answering LIKE searches on name or number. */
open class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    /**
     * The search term is the first selection argument with its % signs trimmed, so "%Bobur%"
     * becomes "Bobur". With no arguments both contacts are returned, Aziz Karimov first. Every
     * requested column except NUMBER is filled with the name.
     */
    override fun query(uri: Uri, cols: Array<out String>?, where: String?, args: Array<out String>?, order: String?) = MatrixCursor(cols).apply {
        val q = args?.firstOrNull()?.trim('%')
        listOf("Aziz Karimov" to "+998901112233", "Bobur Aliyev" to "+998977770000").filter { q == null || q in it.first || q in it.second }
            .forEach { (name, number) -> addRow(cols!!.map { if (it == ContactsContract.CommonDataKinds.Phone.NUMBER) number else name }) }
    }
    /**
     * Writes do nothing: no type, no inserted row and 0 rows changed.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
}

/** Each job as the user does it: through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    lateinit var server: StubServer
    lateinit var act: MainActivity
    /**
     * This is read through act each time, so after a second open() it follows the new activity.
     */
    val root: View get() = act.window.decorView
    fun texts() = Screen.texts(root)
    /**
     * Retries through Screen.waitFor. An IllegalStateException from the wait becomes an
     * AssertionError listing every text on screen and the latest toast.
     */
    fun seen(text: String) = try { Screen.waitFor { texts().any { it.contains(text) } } }
        catch (e: IllegalStateException) { throw AssertionError("no \"$text\" in ${texts()}, last toast ${ShadowToast.getTextOfLatestToast()}", e) }

    /**
     * Port 0 lets the system choose a free port for each test.
     */
    @Before fun start() { server = StubServer(0, listOf("KOD-1234")).also { demo(it) } }
    /** Unpairing tears the kept phone line down, so the next test starts its own. */
    @After fun stop() { if (::act.isInitialized) { Prefs(act).unpair(); act.render() }; server.stop() }

    lateinit var ctl: ActivityController<MainActivity>
    /**
     * setup() takes the activity through create, start and resume to visible. ctl is kept so tests
     * can pause and resume it later.
     */
    fun open(intent: Intent? = null) { ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup(); act = ctl.get() }
    fun pair(code: String, url: String = server.url) {
        // The first field takes the code, the second the server address.
        val (codeField, serverField) = Screen.fields(root)
        codeField.setText(code); serverField.setText(url)
        Screen.click(root, "Ulaş")
    }
    /**
     * The "Xabarlar" tab label appears once pairing succeeds, as pairingRefusesBadInputThenPairs
     * also asserts.
     */
    fun paired() { open(); pair("KOD-1234"); seen("Xabarlar") }
    /** The number shown just above [caption] in a count card. */
    fun countOf(caption: String) = texts().let { it[it.indexOf(caption) - 1] }
    /**
     * Picks the first clickable ImageView whose drawable was created from res, clicks it and lets
     * the main looper settle.
     */
    fun tapIcon(res: Int) = Screen.views(root).filterIsInstance<ImageView>()
        .first { it.isClickable && shadowOf(it.drawable).createdFromResId == res }.performClick().also { Screen.idle() }

    /** An HTTPS site that answers every path with a web page, as a wrong server address may. */
    fun webPage() = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = StubServer.https(File(System.getProperty("stub.dir")))
        // Length 0 in sendResponseHeaders means a chunked body of any length, so every path
        // returns a small HTML page with status 200.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("<html></html>".toByteArray()) } }; start()
    }

    @Test fun pairingRefusesBadInputThenPairs() {
        open()
        // Each rejection leaves the pairing form up, so the next pair() refills the same fields.
        // The order runs from a short code, to plain http, an unknown code, a closed port, a page
        // with no token, and finally a valid pairing.
        pair("KOD"); seen("Kodni töliq kiriting")
        pair("KOD-1234", server.url.replace("https", "http")); seen("Server manzili https:// bilan boşlansin")
        pair("KOD-9999"); seen("Ulaş kodi notöğri yoki eskirgan")
        pair("KOD-1234", "https://127.0.0.1:1"); seen("Serverga ulanib bölmadi")
        val page = webPage(); pair("KOD-1234", "https://127.0.0.1:${page.address.port}"); seen("Serverga ulanib bölmadi: no token"); page.stop(0)
        pair("KOD-1234"); seen("Xabarlar")
        // Only the successful attempt produced a token on the server.
        assertTrue(Prefs(act).paired); assertEquals(1, server.tokens.size)
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(MainActivity.REQ_PERMS, asked.requestCode); assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        // All five tab labels must be on screen after pairing.
        assertTrue(listOf("Bugun", "Suhbatlar", "Telefon", "Lidlar", "Xabarlar").all { it in texts() })
    }

    @Test fun tabsOpenAndBackReturnsToDial() {
        paired()
        Screen.click(root, "Lidlar"); seen("Ofis mebeli")
        Screen.click(root, "Suhbatlar"); seen("Ötkazib yuborilgan")
        // Back from a non-dial tab lands on DIAL, and so does back from TODAY.
        act.onBackPressed(); Screen.idle()
        assertEquals(MainActivity.Tab.DIAL, act.current)
        Screen.click(root, "Bugun"); assertEquals(MainActivity.Tab.TODAY, act.current)
        act.onBackPressed(); Screen.idle()
        assertEquals(MainActivity.Tab.DIAL, act.current)
    }

    @Test fun leadStageNoteAndTaskReachTheServer() {
        paired()
        Screen.click(root, "Lidlar"); seen("Ofis mebeli")
        Screen.click(root, "Ofis mebeli"); seen("Muzokara")
        // Waits for the confirming toast before reading the lead's stage from the server.
        Screen.click(root, "Muzokara"); Screen.waitFor { ShadowToast.getTextOfLatestToast() == "Bosqiç özgardi" }
        val lead = server.leads.first { it.name == "Ofis mebeli" }
        assertEquals("talk", lead.stage)
        Screen.click(root, "Izoh qöşiş")
        // The note and the task are each entered in the latest AlertDialog, whose own decor view
        // is searched for fields and buttons.
        val note = ShadowAlertDialog.getLatestAlertDialog()
        Screen.fields(note.window!!.decorView).first().setText("Shartnoma tayyor")
        Screen.click(note.window!!.decorView, "Saqlaş"); Screen.waitFor { lead.notes.isNotEmpty() }
        assertEquals("Shartnoma tayyor", lead.notes.single())
        Screen.click(root, "Vazifa qöyiş")
        val task = ShadowAlertDialog.getLatestAlertDialog()
        Screen.fields(task.window!!.decorView).first().setText("Qayta qönğiroq")
        Screen.click(task.window!!.decorView, "Qöyiş"); Screen.waitFor { lead.tasks.isNotEmpty() }
        assertTrue(lead.tasks.single().toString().contains("Qayta qönğiroq"))
        Screen.click(root, "Qönğiroq qiliş")
        // Calling from a lead switches to the dial tab with the lead's number shown.
        assertEquals(MainActivity.Tab.DIAL, act.current); seen("+998901112233")
    }

    @Test fun leadsWithoutCrmSaySo() {
        // Turned off before pairing, so the policy fetched while pairing already lacks CRM.
        server.crm = false
        paired()
        Screen.click(root, "Lidlar"); seen("CRM ulanmagan")
    }

    @Test fun todayCountsAndCallsFilterSearchAndTapToDial() {
        paired()
        Screen.click(root, "Bugun"); seen("+998977770000")
        // The demo data gives 3 calls today, 2 answered and 1 missed, read from the count cards.
        assertEquals(listOf("3", "2", "1"), listOf("Qönğiroq", "Javob berilgan", "Ötkazib yuborilgan").map(::countOf))
        Screen.click(root, "Hammasini köriş"); seen("Keça")
        assertEquals(MainActivity.Tab.CALLS, act.current)
        // The same dd.MM.yyyy text dayTitle gives for a day that is neither today nor yesterday.
        val tenDaysAgo = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(System.currentTimeMillis() - 10 * 86_400_000L)
        seen(tenDaysAgo)
        // The picks happen while this thread holds the server's monitor: item 4 first, then item
        // 0. The screen must end with "1 hafta" and without the ten-day-old call.
        synchronized(server) { for (i in listOf(4, 0)) { tapIcon(R.drawable.ic_history); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i) } }   // "1 hafta" chosen while a load runs
        Screen.waitFor { tenDaysAgo !in texts() && "1 hafta" in texts() }
        Screen.click(root, "Ötkazib yuborilgan")
        // The missed filter keeps only the missed number.
        assertTrue("+998977770000" in texts() && "+998935556677" !in texts())
        Screen.click(root, "Hammasi")
        val search = Screen.fields(root).single()
        // The search matches a fragment of the digits and leaves exactly one number.
        search.setText("5556677"); Screen.idle()
        assertEquals(listOf("+998935556677"), texts().filter { it.startsWith("+998") })
        search.setText("zzz"); seen("Heç narsa topilmadi")
        // "7777" matches +998977770000, and tapping its row goes through callRow's onDial to the
        // dial tab.
        search.setText("7777"); Screen.click(root, "+998977770000")
        assertEquals(MainActivity.Tab.DIAL, act.current); seen("+998977770000")
    }

    @Test fun todaySendsTheQueueAndLeadsToMissingPermissions() {
        paired()
        // One queued call makes the count above 0, so the today tab shows the send button.
        CallQueue(act).add(CallRecord("c1", "inbound", "+998901112233", System.currentTimeMillis(), 30, true), null)
        Screen.click(root, "Bugun"); seen("Hozir yuboriş")
        Screen.click(root, "Hozir yuboriş")
        // The send button must start CallService.
        assertEquals(CallService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // Robolectric grants no permissions by default, so the status card offers the settings
        // button. Pressing it must open a screen showing "Telefonni uziş".
        Screen.click(root, "Sozlamalarda ruxsat beriş"); seen("Telefonni uziş")
    }

    @Test fun messagesOpenConversationsWriteAnSmsAndAChatMessage() {
        paired()
        Screen.click(root, "Xabarlar"); seen("Narxini yuboring")
        Screen.click(root, "Narxini yuboring"); seen("Narxini yuboring")
        Screen.click(root, "Şablondan")
        // With no templates saved, the exact toast from smsFromTemplate is expected.
        assertEquals("Şablon yöq: Sozlamalar → SMS şablonlari", ShadowToast.getTextOfLatestToast())
        Prefs(act).saveTemplates(listOf("Narx" to "Narxlar ilova qilindi"))
        Screen.click(root, "Şablondan"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val sms = shadowOf(act).nextStartedActivity
        // The intent carries "smsto:" plus the phone, and the template body in "sms_body".
        assertEquals("smsto:+998901112233", sms.dataString); assertEquals("Narxlar ilova qilindi", sms.getStringExtra("sms_body"))
        act.onBackPressed(); Screen.idle()
        assertEquals(MainActivity.Tab.CHAT, act.current); assertTrue("SMS yoziş" !in texts() && "Narxini yuboring" in texts())
        Screen.click(root, "Jamoa çati"); seen("Yetkazib berasizmi?")
        Screen.click(root, "Yetkazib berasizmi?"); seen("Yetkazib berasizmi?")
        Screen.fields(root).single().apply { setText("Ertaga yetkazamiz"); onEditorAction(EditorInfo.IME_ACTION_SEND) }; seen("Ertaga yetkazamiz")
        assertEquals("outbound", server.team.last().getString("direction"))
        // The reason is changed after leaving the chat, so reopening team chat must show the error
        // text.
        act.onBackPressed(); server.teamReason = "no_email"
        Screen.click(root, "SMS"); Screen.click(root, "Jamoa çati"); seen("E-mail körsatilmagan")
    }

    @Test fun settingsOpenBehindThePinKeepValuesAndUnpair() {
        // The PIN is put in the policy before pairing, so settings are locked from the start.
        server.policy.put("pin", "4321")
        paired()
        Screen.click(root, "Yozuv"); seen("Sozlamalar PIN bilan himoyalangan")
        val pin = Screen.fields(root).single()
        pin.setText("1111"); Screen.click(root, "Oçiş")
        // A wrong PIN gives a toast and keeps the settings contents hidden.
        assertEquals("PIN notöğri", ShadowToast.getTextOfLatestToast()); assertTrue("Karnayni yoqiş" !in texts())
        pin.setText("4321"); Screen.click(root, "Oçiş"); seen("Karnayni yoqiş")
        act.onBackPressed(); Screen.click(root, "SMS şablonlari")
        val (title, text) = Screen.fields(root)
        title.setText("Narx"); text.setText("Narxlar ilova qilindi"); Screen.click(root, "Saqlaş")
        assertEquals(listOf("Narx" to "Narxlar ilova qilindi"), Prefs(act).templates())
        // After switching to "Rusça" a new activity is opened. From then on the test looks texts
        // up through Lang.t.
        act.onBackPressed(); Screen.click(root, "Til"); Screen.click(root, "Rusça")
        open(); seen("Сообщения")
        Screen.click(root, Lang.t("Yozuv")); Screen.fields(root).single().setText("4321"); Screen.click(root, Lang.t("Oçiş"))
        act.onBackPressed(); Screen.click(root, "Отключить телефон")
        // Confirming the dialog must unpair and bring back the pairing screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Screen.idle()
        assertTrue(!Prefs(act).paired); seen(Lang.t("Ulaş"))
    }

    @Test fun phoneLineRegistersCallsOutAndTakesACall() {
        val pbx = Pbx(0, server.policy)
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Pairs through Api before the activity opens, so the activity starts already paired.
            val app = RuntimeEnvironment.getApplication(); Api(app, Prefs(app)).pair(server.url, "KOD-1234")
            open(); seen("●  Onlayn"); Thread.sleep(300)   // a paired start registers the line once
            // Exactly two REGISTER lines are expected in the PBX log.
            assertEquals(2, pbx.log.count { it.startsWith("REGISTER") })
            // Enters the number by clicking one keypad text per digit.
            for (k in "901112233") Screen.click(root, "$k")
            seen("901112233"); tapIcon(R.drawable.ic_nav_calls); seen("Ovozsiz"); seen("●  Suhbatda")
            // A second tap on the call icon ends the call, and the test then waits until the PBX
            // holds no call.
            Thread.sleep(300); tapIcon(R.drawable.ic_nav_calls); Screen.waitFor { pbx.calls.isEmpty() }; seen("●  Onlayn")
            assertTrue(pbx.log.any { it.startsWith("INVITE") && "901112233" in it })
            // pbx.call() returns the incoming call's id, which must be non-null.
            val id = pbx.call()!!; seen("Kiruvçi qönğiroq")
            Screen.click(root, "Javob beriş"); seen("Ovozsiz")
            Thread.sleep(300); pbx.hangup(id); Screen.waitFor { "Ovozsiz" !in texts() }
            // Both the outgoing and the incoming call must be queued.
            assertEquals(2, CallQueue(act).count())
            Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)   // both calls reach the server with the PBX's audio
            // Each of the two uploads must be larger than 44 bytes.
            Screen.waitFor { server.audio.size == 2 }; assertTrue(server.audio.values.all { it.size > 44 })
        } finally { pbx.stop() }
    }

    @Test fun phoneLineIsOfflineOnAWrongPasswordBackOnResumeAndOfflineWhenThePbxStops() {
        val pbx = Pbx(0, server.policy)
        val password = server.policy.getJSONObject("sip").getString("password")
        // A wrong SIP password is set before pairing, so the line must show offline.
        server.policy.getJSONObject("sip").put("password", "notöğri")
        try {
            paired(); seen("●  Oflayn")
            // The password is restored and Api.me() is called before pause and resume. The resumed
            // activity must then come online.
            server.policy.getJSONObject("sip").put("password", password); Api(act, Prefs(act)).me()
            ctl.pause().resume(); seen("●  Onlayn")
        } finally { pbx.stop() }
        // After the PBX stops, the main looper is advanced 271 seconds of simulated time. The test
        // then waits up to 60 for offline.
        ShadowLooper.idleMainLooper(271, TimeUnit.SECONDS); Screen.waitFor(60) { "●  Oflayn" in texts() }
    }

    @Test fun contactsAskPermissionThenListSearchAndPickToDial() {
        // Registers PhoneBook under the contacts authority, so contact queries reach it.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        paired()
        Screen.click(root, "Suhbatlar"); tapIcon(R.drawable.ic_contacts); seen("Kontaktlarga ruxsat yöq")
        Screen.click(root, "Ruxsat beriş")
        assertEquals(MainActivity.REQ_PERMS, shadowOf(act).lastRequestedPermission.requestCode)
        // render() is called after the grant so the contacts view is rebuilt with the permission
        // in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS); act.render(); seen("Aziz Karimov")
        Screen.fields(root).single().setText("Bobur"); Screen.idle()
        // Only Bobur matches, so the header is followed by his name and number.
        assertEquals(listOf("Kontaktlar", "Bobur Aliyev", "+998977770000"), texts().take(3))
        Screen.click(root, "Bobur Aliyev"); assertEquals(MainActivity.Tab.DIAL, act.current); seen("+998977770000")
        Screen.click(root, "Kontaktlar"); val pick = shadowOf(act).nextStartedActivityForResult
        // The picker's result carries the phone content URI. PhoneBook then lists Aziz Karimov
        // first, whose number the dial tab must show.
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
        seen("+998901112233")
    }

    @Test fun debugSmsIntentSendsATestSms() {
        // The two extras start a test SMS on launch. The shadow SmsManager keeps the last text
        // sent, and the log tag SiptellSms keeps its result.
        open(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("debug_sms", "+998901112233").putExtra("debug_sms_text", "Sinov"))
        val sent = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+998901112233", sent.destinationAddress); assertEquals("Sinov", sent.text)
        assertTrue(ShadowLog.getLogsForTag("SiptellSms").single().msg.startsWith("DEBUG_SMS natija: sent"))
    }
}
