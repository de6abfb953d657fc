/*
 * Paints an opaque app background by filling the base colour, then painting three radial gradients
 * over the whole bounds, each fading from a palette colour toward transparent. The gradients are
 * rebuilt only when the bounds change. Until bounds of positive size arrive, draw paints just the
 * base colour.
 */
package uz.siptell.moizvonki

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Фон всего приложения: базовый цвет [Brand.BACKDROP] и три мягких радиальных
 * свечения, каждое из которых уходит в прозрачный вариант своего же цвета.
 */
class Backdrop : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shaders = emptyList<Shader>()  // шейдеры строятся при смене границ, а не на каждый кадр

    override fun onBoundsChange(b: Rect) {
        val w = b.width().toFloat(); val h = b.height().toFloat()
        // An empty or inverted size keeps the previous shaders, because RadialGradient rejects a
        // radius that is not positive.
        if (w <= 0f || h <= 0f) return
        // Centres are fractions of width and height, offset by the bounds origin; e.g. bounds 0,0
        // to 1000x2000 put the second glow at (1050, 840) with radius 850.
        fun blob(fx: Float, fy: Float, r: Float, color: Int) = RadialGradient(
            b.left + fx * w, b.top + fy * h, r * w,
            color, tint(color, 0),
            Shader.TileMode.CLAMP,
        )
        shaders = listOf(                                    // радиусы — доли ширины
            blob(0.05f, 0.02f, 0.95f, Brand.BLOBS[0]),       // сверху слева
            blob(1.05f, 0.42f, 0.85f, Brand.BLOBS[1]),       // по правому краю
            blob(0.10f, 1.02f, 0.95f, Brand.BLOBS[2]),       // снизу
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Brand.BACKDROP)
        // Each glow is drawn over the full bounds; outside its radius CLAMP repeats the edge
        // colour.
        for (s in shaders) {
            paint.shader = s
            canvas.drawRect(bounds, paint)
        }
    }

    /**
     * Alpha and colour filters are ignored, which fits the OPAQUE value that getOpacity reports.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
