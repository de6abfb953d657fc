/*
 * The host that stands in for an Android phone: runs MainActivity under Robolectric against the
 * server and PBX stand-ins, pairs it, opens a tab, prints the screen's visible texts and saves a
 * PNG of it. Properties: siptell.server (default: an in-process stand-in with demo data),
 * siptell.code, siptell.tab (Bugun, Suhbatlar, Telefon, Lidlar, Xabarlar; empty: stay
 * on the pairing form), siptell.open (a text on the tab to tap, such as a lead or a chat), siptell.png.
 */
package uz.siptell.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uz.siptell.moizvonki.MainActivity
import java.io.File

/** Walks what the user sees on a screen and acts on it the way a finger would. */
object Screen {
    fun views(v: View): List<View> = if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun texts(v: View) = views(v).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }.filter { it.isNotBlank() }
    fun fields(v: View) = views(v).filterIsInstance<EditText>()
    /** Clicks the nearest clickable view holding [text]. */
    fun click(root: View, text: String) {
        var v: View? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text } ?: error("no \"$text\" in ${texts(root)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Runs the main looper until [done] holds (background requests post back to it). */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(30); idle() }
    }
    fun png(v: View, file: File) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2160)
        val b = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888); v.draw(Canvas(b))
        file.parentFile?.mkdirs(); file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test fun run() {
        var server = System.getProperty("siptell.server", "")
        val code = System.getProperty("siptell.code", "DEMO-2026")
        val local = if (server.isEmpty()) StubServer(0, listOf(code)).also { demo(it); Pbx(0, it.policy); server = it.url } else null
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = act.window.decorView
        val tab = System.getProperty("siptell.tab", "")
        if (tab.isNotEmpty()) {
            val (codeField, serverField) = Screen.fields(root)
            codeField.setText(code); serverField.setText(server)
            Screen.click(root, "Ulaş")
            Screen.waitFor { Screen.texts(root).contains("Telefon") }
            Thread.sleep(1500); Screen.idle()
            Screen.click(root, tab)
            Thread.sleep(1500); Screen.idle()
            System.getProperty("siptell.open", "").takeIf { it.isNotEmpty() }?.let { Screen.click(root, it); Thread.sleep(1500); Screen.idle() }
        }
        println("---- screen ----"); Screen.texts(root).forEach { println(it) }
        val png = File(System.getProperty("siptell.png", "target/screen.png"))
        Screen.png(root, png); println("---- saved ${png.absolutePath}")
        local?.stop()
    }
}
