/*
 * The today tab: whether calls are being recorded, what waits in the upload queues, today's
 * counts and the last calls. tick() and every store refresh redraw it while it is shown.
 */
package uz.siptell.moizvonki

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * Builds its views into the head and list it inherits from TabFrame. Settings, the call list,
 * dialling and sending are handed back through the four callbacks, so this class only reads prefs,
 * store, queue and smsQueue.
 */
class TodayTab(
    act: Activity, private val prefs: Prefs, private val store: CallsStore, private val queue: CallQueue,
    private val smsQueue: SmsQueue, private val openSettings: () -> Unit, private val showCalls: () -> Unit,
    private val dial: (String) -> Unit, private val sendNow: () -> Unit,
) : TabFrame(act) {
    /**
     * Registered once, at construction. A store change while the frame's view is not VISIBLE draws
     * nothing, so a hidden tab is brought up to date only by the next tick() or render().
     */
    init { store.listen { if (view.visibility == View.VISIBLE) render() } }

    fun tick() = render()

    fun render() {
        // Every render rebuilds from scratch. Without emptying both containers first, each tick
        // would append a second copy of every card below the first.
        head.removeAllViews(); list.removeAllViews()
        head.addView(screenHeader(act, "Bugun", java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(System.currentTimeMillis()), null,
            iconButton(act, R.drawable.ic_nav_settings, Brand.INK, 44) { openSettings() }))

        val status = card(act)
        // One check drives both the status title and the extra settings button below it.
        val missing = Perm.missing(act).isNotEmpty()
        // The branches are tested in order, so missing permissions win over a stopped service. For
        // example, missing permissions with the service not running still show "Ruxsatlar
        // yetişmayapti" in Brand.BAD.
        val (title, color) = when {
            missing -> "Ruxsatlar yetişmayapti" to Brand.BAD
            !CallService.running -> "Xizmat töxtagan" to Brand.WARN
            else -> "Qönğiroqlar yozilmoqda" to Brand.GOOD
        }
        status.addView(label(act, title, 17f, true, color))
        // The second line depends only on prefs.recordAllowed. It does not change with the
        // permission or service state chosen above.
        status.addView(label(act, if (!prefs.recordAllowed) "Kompaniya yozişni öçirgan" else "Qönğiroqlar avtomatik yoziladi", 13f, false, Brand.MUTED))
        if (missing) status.addView(secondaryButton(act, "Sozlamalarda ruxsat beriş") { openSettings() })
        list.addView(status); gap()

        val q = card(act)
        // Both queues are summed into one number. For example, 2 queued calls and 1 queued SMS
        // show "3" with the send button, while 0 shows "Hammasi yuborilgan" and no button.
        val waiting = queue.count() + smsQueue.count()
        q.addView(label(act, "Navbat", 13f, true, Brand.MUTED))
        if (waiting > 0) {
            q.addView(label(act, "$waiting", 26f, true))
            q.addView(act.primaryButton("Hozir yuboriş") { sendNow() })
        } else q.addView(label(act, "Hammasi yuborilgan", 15f, true, Brand.GOOD))
        // This is checked apart from waiting, so the failed line can appear under "Hammasi
        // yuborilgan" too.
        if (queue.failedCount() > 0) q.addView(label(act, Lang.t("Yuborilmadi") + ": " + queue.failedCount(), 13f, false, Brand.BAD))
        list.addView(q); gap()

        // Today means dayTitle returns "Bugun" for the start time. That is the same calendar year
        // and day of year as now in the default time zone, not the last 24 hours.
        val today = store.calls.filter { dayTitle(it.startedAt) == "Bugun" }
        list.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each Triple is destructured into caption, count and colour. Width 0 with weight 1
            // gives the three cards equal shares of the row.
            for ((t, n, c) in listOf(Triple("Qönğiroq", today.size, Brand.INK), Triple("Javob berilgan", today.count { it.answered }, Brand.GOOD),
                    Triple("Ötkazib yuborilgan", today.count { it.missed }, Brand.BAD)))
                addView(card(act).apply {
                    addView(label(act, "$n", 24f, true, c)); addView(label(act, t, 12f, false, Brand.MUTED))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(act, 6) })
        }); gap()

        list.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(sectionTitle(act, "Oxirgi qönğiroqlar"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(label(act, "Hammasini köriş", 13f, true, Brand.PRIMARY).apply { setOnClickListener { showCalls() } })
        })
        // These are the first five entries of store.calls, in the store's own order, or fewer when
        // fewer exist.
        val last = store.calls.take(5)
        if (last.isEmpty()) list.addView(label(act, "Hali qönğiroq yöq. Birinçi qönğiroqdan keyin şu yerda körinadi.", 14f, false, Brand.MUTED))
        else list.addView(group(act, *last.map { callRow(act, it, null, dial) }.toTypedArray()))
        // Called after every view is added, so it reaches the whole rebuilt tree under view.
        Fonts.apply(view)
    }
}
