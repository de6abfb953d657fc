/*
 * The shared view helpers: every screen builds its cards, rows, buttons and headers from these,
 * with colours from Brand and texts passed through Lang.t.
 */
package uz.siptell.moizvonki

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Adds 0.5 before truncating, so the pixel count rounds half up. For example, 3dp at density 1.5
 * gives 4.5 + 0.5 = 5px, and 16dp at density 3 gives 48.5, truncated to 48px.
 */
fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
/**
 * The extension compiles to a static method taking (Context, int), the same JVM signature as the
 * top-level dp. The separate JvmName keeps the two from clashing.
 */
@JvmName("dpOf") fun Context.dp(v: Int) = dp(this, v)

/** Тот же цвет с альфой [alpha] (0..255). */
fun tint(color: Int, alpha: Int) = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

/**
 * radius is in dp. stroke is a colour, not a width, and any stroke is 1dp wide. A stroke colour of
 * 0 means no border at all.
 */
fun Context.rounded(color: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radius).toFloat()
    if (stroke != 0) setStroke(dp(1), stroke)
}

/**
 * Both are rounded backgrounds with a thin outline. glass takes an optional fill, and
 * inputBackground uses the button radius.
 */
fun glass(ctx: Context, radius: Int, color: Int = Brand.GLASS): Drawable = ctx.rounded(color, radius, Brand.GLASS_EDGE)
fun inputBackground(ctx: Context): Drawable = ctx.rounded(Brand.FIELD, Brand.R_BTN, Brand.LINE)

/**
 * Sets the bar colours and the backdrop behind every view. The assignment of systemUiVisibility
 * replaces any flags already set, and in dark mode the flags are left untouched.
 */
fun Activity.applyBrandWindow() {
    window.statusBarColor = Brand.STATUS_BAR
    window.navigationBarColor = Brand.BACKDROP
    window.decorView.setBackgroundColor(Brand.BACKDROP)
    @Suppress("DEPRECATION")
    if (!Brand.dark) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
}

/**
 * The given text is passed through Lang.t here, so callers hand over the untranslated key. size is
 * in sp, the unit the textSize setter uses.
 */
fun label(ctx: Context, text: String, size: Float, bold: Boolean, color: Int = Brand.INK) = TextView(ctx).apply {
    this.text = Lang.t(text); textSize = size; setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}
/**
 * JvmName avoids the same (Context, …) signature clash as dpOf.
 */
@JvmName("labelOf") fun Context.label(text: String, size: Float, bold: Boolean, color: Int = Brand.INK) = label(this, text, size, bold, color)

/**
 * The background is the same colour at alpha 26 of 255, with a 20dp radius.
 */
fun pill(ctx: Context, text: String, color: Int) = label(ctx, text, 12f, true, color).apply {
    setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
    background = ctx.rounded(tint(color, 26), 20)
}

/**
 * Full width (-1) and wrap height (-2), with a 12dp bottom margin. Callers that pass their own
 * LayoutParams to addView replace these, as TodayTab does for its count cards.
 */
fun card(ctx: Context) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    background = glass(ctx, Brand.R_CARD)
    setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 12) }
}

fun brandHeader(ctx: Context, title: String, sub: String) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(ctx, 4), dp(ctx, 24), dp(ctx, 4), dp(ctx, 20))
    addView(label(ctx, title, 30f, true, Brand.PRIMARY))
    addView(label(ctx, sub, 14f, false, Brand.MUTED))
}

/**
 * A LinearLayout wrapping a label rather than a Button. The isEnabled check keeps a disabled
 * button from running onClick even when a click is delivered to it.
 */
private fun button(ctx: Context, text: String, fill: Int, ink: Int, onClick: () -> Unit) = LinearLayout(ctx).apply {
    gravity = Gravity.CENTER
    background = ctx.rounded(fill, Brand.R_BTN)
    setPadding(dp(ctx, 16), dp(ctx, 13), dp(ctx, 16), dp(ctx, 13))
    addView(label(ctx, text, 15f, true, ink))
    isClickable = true; setOnClickListener { if (isEnabled) onClick() }
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6); bottomMargin = dp(ctx, 12) }
}
/**
 * Primary is PRIMARY filled with white text. Secondary uses PRIMARY at alpha 30 as the fill and
 * PRIMARY as the text.
 */
fun Context.primaryButton(text: String, onClick: () -> Unit) = button(this, text, Brand.PRIMARY, Color.WHITE, onClick)
fun secondaryButton(ctx: Context, text: String, onClick: () -> Unit) = button(ctx, text, tint(Brand.PRIMARY, 30), Brand.PRIMARY, onClick)

fun iconButton(ctx: Context, icon: Int, color: Int, size: Int, onClick: () -> Unit) = ImageView(ctx).apply {
    setImageResource(icon); setColorFilter(color)
    // The padding is a quarter of the side on every edge. For example, size 44 at density 3 gives
    // 132px with 33px padding, leaving 66px for the icon.
    val p = dp(ctx, size) / 4; setPadding(p, p, p, p)
    layoutParams = LinearLayout.LayoutParams(dp(ctx, size), dp(ctx, size))
    isClickable = true; setOnClickListener { onClick() }
}

/** Заголовок экрана: «назад» при [onBack], подзаголовок и кнопки справа. */
fun screenHeader(ctx: Context, title: String, sub: String?, subColor: Int? = null, vararg actions: View, onBack: (() -> Unit)? = null) =
    LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 12), dp(ctx, 4))
        // The back button appears only when onBack is given. Because actions is a vararg placed
        // before it, onBack must be passed by name.
        if (onBack != null) addView(iconButton(ctx, R.drawable.ic_back, Brand.INK, 44, onBack))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 8), 0, 0, 0)
            addView(label(ctx, title, 22f, true).apply { maxLines = 1 })
            if (sub != null) addView(label(ctx, sub, 13f, false, subColor ?: Brand.MUTED))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        for (a in actions) addView(a)
    }

/**
 * The line is 1px, not 1dp. The 52dp indent equals the row padding (14) plus icon (24) plus icon
 * margin (14) in settingRow and leadRow, so it starts under the text.
 */
fun divider(ctx: Context) = View(ctx).apply {
    setBackgroundColor(Brand.HAIR)
    layoutParams = LinearLayout.LayoutParams(-1, 1).apply { leftMargin = dp(ctx, 52) }
}

fun sectionTitle(ctx: Context, text: String) = label(ctx, text, 13f, true, Brand.MUTED).apply {
    setPadding(dp(ctx, 6), dp(ctx, 16), 0, dp(ctx, 8))
}

fun group(ctx: Context, vararg rows: View) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    background = glass(ctx, Brand.R_CARD)
    // Dividers go only between rows. Three rows get two dividers, and zero rows leave an empty
    // glass box.
    rows.forEachIndexed { i, r -> if (i > 0) addView(divider(ctx)); addView(r) }
}

fun settingRow(
    ctx: Context, icon: Int, title: String, sub: String? = null, value: String = "",
    valueColor: Int = Brand.MUTED, accent: Int = Brand.INK, destructive: Boolean = false, onClick: (() -> Unit)? = null,
): View = LinearLayout(ctx).apply {
    // destructive overrides accent for both the icon tint and the title colour.
    val ink = if (destructive) Brand.BAD else accent
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    addView(ImageView(ctx).apply { setImageResource(icon); setColorFilter(ink) }, LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)).apply { rightMargin = dp(ctx, 14) })
    addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(ctx, title, 15f, false, ink))
        if (!sub.isNullOrEmpty()) addView(label(ctx, sub, 12.5f, false, Brand.MUTED))
    }, LinearLayout.LayoutParams(0, -2, 1f))
    // The value label is added only when non-empty. The chevron and clickability below come only
    // with onClick, so a row without one ignores taps.
    if (value.isNotEmpty()) addView(label(ctx, value, 13f, false, valueColor).apply { setPadding(dp(ctx, 8), 0, dp(ctx, 4), 0) })
    if (onClick != null) {
        addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_chevron); setColorFilter(Brand.INPUT) }, LinearLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14)))
        isClickable = true; setOnClickListener { onClick() }
    }
}

fun emptyState(ctx: Context, icon: Int, title: String, text: String) = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
    setPadding(dp(ctx, 20), dp(ctx, 40), dp(ctx, 20), dp(ctx, 20))
    // Icon, title and text are stacked and centred, with the icon 48dp square.
    addView(ImageView(ctx).apply { setImageResource(icon); setColorFilter(Brand.INPUT) }, LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48)))
    addView(label(ctx, title, 17f, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, dp(ctx, 4)) })
    addView(label(ctx, text, 14f, false, Brand.MUTED).apply { gravity = Gravity.CENTER })
}

fun leadRow(ctx: Context, l: LeadItem, onCall: (String) -> Unit, onClick: () -> Unit) = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
    addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_nav_leads); setColorFilter(Brand.PRIMARY) }, LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)).apply { rightMargin = dp(ctx, 14) })
    addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A blank name falls back to "Bitim #" plus the id.
        addView(label(ctx, l.name.ifBlank { "Bitim #" + l.id }, 15f, true).apply { maxLines = 1 })
        // Joins the non-blank parts with " · ". The price is included only when above 0. For
        // example, contact "Ali" with price 1250000 gives "Ali · 1 250 000", and a blank contact
        // with price 0 adds no second line.
        val sub = listOf(l.contact, if (l.price > 0) money(l.price) else "").filter { it.isNotBlank() }.joinToString(" · ")
        if (sub.isNotEmpty()) addView(label(ctx, sub, 13f, false, Brand.MUTED).apply { maxLines = 1 })
    }, LinearLayout.LayoutParams(0, -2, 1f))
    // The call button appears only with a phone. Its tap calls onCall with that phone, while a tap
    // elsewhere on the row runs onClick.
    if (l.phone.isNotBlank()) addView(iconButton(ctx, R.drawable.ic_nav_calls, Brand.GOOD, 40) { onCall(l.phone) })
    isClickable = true; setOnClickListener { onClick() }
}

/** 1250000 → "1 250 000". */
fun money(v: Long) = "%,d".format(java.util.Locale.US, v).replace(',', ' ')

/**
 * The text is passed through Lang.t before showing.
 */
fun toast(ctx: Context, text: String) = Toast.makeText(ctx, Lang.t(text), Toast.LENGTH_SHORT).show()

/** SMS-ilova raqam (va matn) bilan oçiladi. */
fun openSms(ctx: Context, phone: String, text: String = "") {
    try {
        // Opens an ACTION_SENDTO intent for an "smsto:" URI with the body in the "sms_body" extra.
        // Any exception from startActivity, such as no app to handle it, is caught and shown as a
        // toast instead.
        ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)).putExtra("sms_body", text))
    } catch (_: Exception) { toast(ctx, "SMS ilovasi topilmadi") }
}

fun smsFromTemplate(ctx: Context, prefs: Prefs, phone: String) {
    val list = prefs.templates()
    // Each template is a (title, body) pair. An empty list gives a toast and no dialog.
    if (list.isEmpty()) { toast(ctx, "Şablon yöq: Sozlamalar → SMS şablonlari"); return }
    // The dialog lists the titles. Picking item i opens the SMS app with the body of list[i]. The
    // negative button has no listener and only closes the dialog.
    AlertDialog.Builder(ctx).setTitle(Lang.t("Şablonni tanlang"))
        .setItems(list.map { it.first }.toTypedArray()) { _, i -> openSms(ctx, phone, list[i].second) }
        .setNegativeButton(Lang.t("Bekor"), null).show()
}

/** A tab's frame: a fixed [head] above a scrolling [list] on the backdrop. */
open class TabFrame(val act: Activity) {
    /**
     * view is the root a caller attaches. head and list start empty and are filled by subclasses.
     */
    val view = LinearLayout(act)
    val head = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    val list = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(act, 18), dp(act, 10), dp(act, 18), dp(act, 120))
    }
    init {
        view.orientation = LinearLayout.VERTICAL; view.background = Backdrop()
        view.addView(head)
        // Height 0 with weight 1 gives the scroll area everything below head. isFillViewport
        // stretches list to at least the visible height.
        view.addView(android.widget.ScrollView(act).apply { isFillViewport = true; addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    /**
     * Adds an empty spacer of h dp (12 by default) to list, so a spacer appears only where a
     * caller places one.
     */
    fun gap(h: Int = 12) = list.addView(View(act), LinearLayout.LayoutParams(-1, dp(act, h)))
}

/** A row of choice chips, scrolled sideways when it is wider than the screen; the [selected] one is filled. */
fun chips(ctx: Context, items: List<String>, selected: Int, onPick: (Int) -> Unit) = android.widget.HorizontalScrollView(ctx).apply {
    isHorizontalScrollBarEnabled = false
    addView(LinearLayout(ctx).apply {
        setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), dp(ctx, 6))
        items.forEachIndexed { i, s ->
            addView(label(ctx, s, 13f, i == selected, if (i == selected) Color.WHITE else Brand.INK).apply {
                isSingleLine = true; background = ctx.rounded(if (i == selected) Brand.PRIMARY else Brand.RAISED, Brand.R_BTN)
                setPadding(dp(ctx, 12), dp(ctx, 7), dp(ctx, 12), dp(ctx, 7))
                // Reports the index only. The caller must rebuild the row to move the fill.
                setOnClickListener { onPick(i) }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(ctx, 8) })
        }
    })
}

/** "Bugun", "Keça" or the date, for grouping calls by day. */
fun dayTitle(at: Long, now: Long = System.currentTimeMillis()): String {
    // The key is year * 1000 + day of year. Because the day of year never exceeds 366, keys of
    // different years never collide; day 33 of year Y gives Y*1000 + 33.
    val day = { t: Long -> java.util.Calendar.getInstance().apply { timeInMillis = t }.let { it.get(java.util.Calendar.YEAR) * 1000 + it.get(java.util.Calendar.DAY_OF_YEAR) } }
    // Calendar.add rolls across the year boundary. One day before day 1 of a year lands on the
    // last day of the previous year, whose key then matches.
    val yesterday = java.util.Calendar.getInstance().apply { timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, -1) }.timeInMillis
    // Today is tested before yesterday. Any other day, future ones included, is formatted as
    // dd.MM.yyyy in the default time zone.
    return when (day(at)) { day(now) -> "Bugun"; day(yesterday) -> "Keça"; else -> java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(at) }
}

/** One call: direction icon, number (or name), status words and time; a tap dials back. */
fun callRow(ctx: Context, c: CallItem, name: String?, onDial: (String) -> Unit) = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11))
    // Missed takes precedence over direction, then inbound over outbound.
    val color = if (c.missed) Brand.BAD else if (c.inbound) Brand.GOOD else Brand.PRIMARY
    addView(ImageView(ctx).apply { setImageResource(if (c.inbound) R.drawable.ic_dir_in else R.drawable.ic_dir_out); setColorFilter(color) },
        LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22)).apply { rightMargin = dp(ctx, 14) })
    addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A given name wins over the number. A blank number with no name shows "Raqam yaşirilgan".
        addView(label(ctx, name ?: c.number.ifBlank { "Raqam yaşirilgan" }, 15f, true, if (c.missed) Brand.BAD else Brand.INK).apply { maxLines = 1 })
        // Missed and unanswered calls show only a status word. Otherwise billsec becomes m:ss with
        // minutes uncapped, so 125 gives "2:05" and 3725 gives "62:05", followed by the recording
        // flag.
        val status = if (c.missed) Lang.t("ötkazib yuborilgan") else if (!c.answered) Lang.t("javobsiz")
            else "${c.billsec / 60}:%02d".format(c.billsec % 60) + " · " + Lang.t(if (c.hasRecording) "yozuv bor" else "yozuvsiz")
        addView(TextView(ctx).apply { text = Lang.t(if (c.inbound) "kiruvçi" else "çiquvçi") + " · " + status; textSize = 12.5f; setTextColor(Brand.MUTED) })
    }, LinearLayout.LayoutParams(0, -2, 1f))
    // The start time is shown as HH:mm in the default time zone.
    addView(label(ctx, java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(c.startedAt), 13f, false, Brand.MUTED))
    // Only a row with a non-blank number becomes clickable, so a hidden number cannot be dialled
    // from the list.
    if (c.number.isNotBlank()) { isClickable = true; setOnClickListener { onDial(c.number) } }
}
