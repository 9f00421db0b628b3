/*
 * Wraps a drawable and, once every PERIOD ms, sweeps a slanted gradient band across it for SWEEP
 * ms. draw renders the wrapped drawable into an offscreen layer and paints the band over it. It
 * then schedules its own next invalidation: every FRAME ms while the band moves, otherwise at the
 * start of the next period. Bounds, alpha and colour filter all go to the wrapped drawable.
 */
package com.pribelio.ui.widget

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Draws another drawable with a band of light sweeping across it now and then.
 */
class BulingBulingDrawable(resources: Resources, private val drawable: Drawable) : Drawable() {
    /**
     * SRC_ATOP inside the saved layer keeps the band on pixels the wrapped drawable has already
     * drawn, so its transparent parts stay transparent.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    private val start = SystemClock.uptimeMillis()
    private val update = Runnable { invalidateSelf() }

    override fun onBoundsChange(bounds: Rect) {
        drawable.bounds = bounds
    }

    override fun getIntrinsicWidth() = drawable.intrinsicWidth

    override fun getIntrinsicHeight() = drawable.intrinsicHeight

    override fun draw(canvas: Canvas) {
        val b = bounds
        val layer = canvas.saveLayer(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), null)
        drawable.draw(canvas)
        // The band crosses in the first SWEEP ms of each PERIOD.
        val t = (SystemClock.uptimeMillis() - start) % PERIOD
        if (t < SWEEP && b.width() > 0) {
            // x runs from one width left of the bounds to two widths past the left edge. With left
            // 0, width 100 and t 400 of 800, x is -100 + 300 * 400 / 800 = 50.
            val x = b.left - b.width() + 3f * b.width() * t / SWEEP
            paint.shader = LinearGradient(x, b.top.toFloat(), x + b.width() / 2f, b.bottom.toFloat(),
                intArrayOf(0x00FFFFFF, 0x99FFFFFF.toInt(), 0x00FFFFFF), null, Shader.TileMode.CLAMP)
            canvas.drawRect(b, paint)
        }
        canvas.restoreToCount(layer)
        // While the band moves, the next frame comes in 16 ms; otherwise the drawable waits for
        // the next period, so at t 1200 it waits 1800 ms.
        scheduleSelf(update, SystemClock.uptimeMillis() + if (t < SWEEP) FRAME else PERIOD - t)
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        private const val PERIOD = 3000L
        private const val SWEEP = 800L
        private const val FRAME = 16L
    }
}
