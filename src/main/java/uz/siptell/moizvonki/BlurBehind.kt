/*
 * Shows a blurred copy of whatever part of source lies under this view. Each onDraw records source
 * into a RenderNode carrying a blur effect, then draws that node. A pre-draw listener on source's
 * view tree is registered only while this view is attached. While this view is shown, the listener
 * invalidates it before each frame, so the blur keeps up with source's content.
 */
package uz.siptell.moizvonki

import android.content.Context
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.view.View
import android.view.ViewTreeObserver

/**
 * Полоса с настоящим размытием ([RenderEffect]) той части [source], что лежит под ней.
 * Перерисовывается перед каждой отрисовкой [source]; при любой ошибке отрисовки
 * размытие отключается навсегда.
 */
class BlurBehind(ctx: Context, private val source: View) : View(ctx) {
    private val node = RenderNode("siptell-blur")
    /**
     * Window positions of source (a) and of this view (b), reused on every frame rather than
     * allocated.
     */
    private val a = IntArray(2); private val b = IntArray(2)
    private var broken = false
    /**
     * Returning true lets the pending frame go ahead; only this view is invalidated.
     */
    private val redraw = ViewTreeObserver.OnPreDrawListener {
        if (isShown) invalidate()
        true
    }

    init {
        // The blur radius comes from dp(ctx, 18) and is applied equally on both axes.
        val r = dp(ctx, 18).toFloat()
        node.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        source.viewTreeObserver.addOnPreDrawListener(redraw)
    }

    override fun onDetachedFromWindow() {
        source.viewTreeObserver.removeOnPreDrawListener(redraw)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(w: Int, h: Int) {
        // Only an EXACTLY spec gives a size, and any other mode measures as 0, so the parent must
        // fix both dimensions.
        fun exact(s: Int) = if (MeasureSpec.getMode(s) == MeasureSpec.EXACTLY) MeasureSpec.getSize(s) else 0
        setMeasuredDimension(exact(w), exact(h))
    }

    override fun onDraw(canvas: Canvas) {
        // RenderNodes can be drawn only on hardware-accelerated canvases; a zero-size view has
        // nothing to blur.
        if (broken || !canvas.isHardwareAccelerated || width == 0 || height == 0) return
        try {
            source.getLocationInWindow(a); getLocationInWindow(b)
            node.setPosition(0, 0, width, height)
            val c = node.beginRecording()
            // With source at y=0 and this strip at y=1700 the translation is (0, -1700), so
            // source's row 1700 lands on the strip's top.
            c.translate((a[0] - b[0]).toFloat(), (a[1] - b[1]).toFloat())
            source.draw(c)                               // сдвиг совмещает source с этой полосой
            node.endRecording()
            canvas.drawRenderNode(node)
        } catch (_: Throwable) { broken = true }
    }
}
