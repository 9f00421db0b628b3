/*
 * Draws one centred circle, filled or stroked according to setFillStyle, in the selected colour
 * when checked and the normal colour otherwise. Each setter stores its value and invalidates, and
 * onDraw picks the colour at draw time.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The round background of an item: a disc (fill style) or a ring, in its normal or its selected
 * colour.
 */
class CircleBgView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var normalColor = 0
    private var selectedColor = 0
    private var checked = false

    /** Takes colour resource ids. */
    fun setColors(normalColorRes: Int, selectedColorRes: Int) {
        normalColor = context.getColor(normalColorRes)
        selectedColor = context.getColor(selectedColorRes)
        invalidate()
    }

    fun setFillStyle(fill: Boolean) {
        paint.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
        // The 2 dp stroke width is set in both styles because onDraw shrinks the radius by it even
        // when filling.
        paint.strokeWidth = resources.displayMetrics.density * 2
        invalidate()
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = if (checked) selectedColor else normalColor
        // For a 100 by 60 view at density 2 the radius is 30 - 4 = 26, which leaves room for the
        // outer half of the stroke.
        val radius = minOf(width, height) / 2f - paint.strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
