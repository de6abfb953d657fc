/*
 * Holds the app palette: themed getters read dark on every access, so changing it affects the next
 * read without rebuilding anything. Most colours are parsed from a light/night pair of hex strings
 * on each call. The glass, field and nav tones are white or a dark tint with an alpha that depends
 * on the theme. Corner radii and the navigation spacing are fixed constants.
 */
package uz.siptell.moizvonki

import android.graphics.Color

/**
 * Палитра приложения со светлой и тёмной темами: каждый геттер выбирает
 * значение по текущему [dark].
 */
object Brand {
    /**
     * Volatile so that a theme switch made on one thread is seen by getters called on other
     * threads.
     */
    @Volatile var dark = false

    /**
     * Parses a new Color int on every call, choosing the night string when dark is set.
     */
    private fun c(light: String, night: String) = Color.parseColor(if (dark) night else light)

    val PRIMARY get() = c("#2563EB", "#3B82F6")
    val PRIMARY_PRESS get() = c("#1D4ED8", "#2563EB")
    val BG get() = c("#F8FAFC", "#0B1220")               // slate-50 / тёмно-синий
    val SURFACE get() = c("#FFFFFF", "#172033")
    val INK get() = c("#0B1220", "#F1F5F9")
    val MUTED get() = c("#475569", "#9AA8BD")
    val SOFT get() = c("#F1F5F9", "#1E293B")             // slate-100
    val GOOD get() = c("#15803D", "#4ADE80")
    val BAD get() = c("#B91C1C", "#F87171")
    val WARN get() = c("#B45309", "#FBBF24")
    val LINE get() = c("#E2E8F0", "#263349")             // slate-200
    val INPUT get() = c("#94A3B8", "#64748B")            // slate-400
    val SELECTED get() = c("#1E293B", "#3B82F6")
    /**
     * The same two colours in both themes, returned as a new array on each read.
     */
    val GRADIENT get() = intArrayOf(Color.parseColor("#2563EB"), Color.parseColor("#0891B2"))   // синий→циан
    /**
     * Alpha runs 0..255; e.g. light glass at 150 is about 59% opaque, dark glass at 34 about 13%.
     */
    val GLASS get() = Color.argb(if (dark) 34 else 150, 255, 255, 255)        // полупрозрачная заливка «стекла»
    val GLASS_EDGE get() = Color.argb(if (dark) 40 else 235, 255, 255, 255)   // край «стекла»
    val HAIR get() = if (dark) Color.argb(26, 255, 255, 255)
                     else Color.argb(22, 11, 18, 32)
    val BACKDROP get() = c("#EAF1FC", "#0A1020")         // базовый тон фона
    val STATUS_BAR get() = c("#D9E5FD", "#101B3A")
    // Цвета трёх фоновых свечений (см. Backdrop)
    // Exactly three colours, matched by index to the three glows Backdrop builds.
    val BLOBS get() = if (dark)
        intArrayOf(Color.parseColor("#1B3A8F"), Color.parseColor("#0E4A55"),
                   Color.parseColor("#3B2A78"))
    else intArrayOf(Color.parseColor("#BFD3FF"), Color.parseColor("#C4EEF2"),
                    Color.parseColor("#DDD3FF"))
    // Фон полей ввода
    val FIELD get() = Color.argb(if (dark) 54 else 198, 255, 255, 255)
    // Приподнятые блоки: в светлой теме сплошной белый
    val RAISED get() = if (dark) Color.argb(70, 255, 255, 255) else 0xFFFFFFFF.toInt()

    // Радиусы карточек и кнопок
    const val R_CARD = 22
    const val R_BTN = 14
    const val NAV_SPACE = 92   // отступ под нижнюю навигацию

    /**
     * Фон нижней навигации: с размытием прозрачнее, без него почти непрозрачный.
     * Lower alpha when blur is on lets the blurred content show through; e.g. dark theme gives
     * 120 with blur and 235 without.
     */
    fun nav(blur: Boolean) = if (dark)
        Color.argb(if (blur) 120 else 235, 16, 24, 44)
    else Color.argb(if (blur) 150 else 225, 255, 255, 255)
}
