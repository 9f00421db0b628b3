/*
 * Draws a single line of text centred in its bounds, and sizes itself from the paint's text
 * metrics.
 */
package com.android.absbase.ui.widget.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue

/** A drawable that shows a short text, centred. */
class TextDrawable(private val context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var text = ""

    fun setText(text: String) {
        this.text = text
        invalidateSelf()
    }

    fun setTextColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    fun setTextSize(unit: Int, size: Float) {
        // For example, 14 in COMPLEX_UNIT_SP at a scaled density of 2 gives a text size of 28 px.
        paint.textSize = TypedValue.applyDimension(unit, size, context.resources.displayMetrics)
        invalidateSelf()
    }

    /**
     * The width is truncated to whole pixels, and empty text gives 0.
     */
    override fun getIntrinsicWidth(): Int = paint.measureText(text).toInt()

    override fun getIntrinsicHeight(): Int = (paint.descent() - paint.ascent()).toInt()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The baseline is the centre minus half of descent plus ascent. With ascent -40 and
        // descent 10, the baseline sits 15 px below the centre, which puts the glyph box in the
        // middle.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
