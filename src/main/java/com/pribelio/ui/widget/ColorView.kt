/*
 * Draws one palette swatch: a circle filled with color, a grey outline when applyColor was given
 * an edge value, and an inner ring when checked. Sizes come from setDimensions and colours from
 * applyColor. Each setter invalidates, and onDraw reads every field at draw time.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** One colour of the text palette: a filled circle, ringed when picked. */
class ColorView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var padding = 0
    private var radius = 0
    private var stroke = 0
    private var checkRadius = 0
    private var edgeColor: Int? = null
    private var checked = false

    var color: Int = Color.WHITE
        private set

    fun setDimensions(padding: Int, radius: Int, stroke: Int, checkRadius: Int) {
        this.padding = padding
        this.radius = radius
        this.stroke = stroke
        this.checkRadius = checkRadius
        invalidate()
    }

    /** [edge] outlines colours that would not show on the dark bar. */
    fun applyColor(color: Int, edge: Int? = null) {
        this.color = color
        edgeColor = edge
        invalidate()
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius is capped at half the smaller side and then reduced by the stroke, so radius
        // 20 in a 30 by 30 view with stroke 2 gives 15 - 2 = 13.
        val r = minOf(radius.toFloat(), minOf(cx, cy)) - stroke
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke.toFloat()
        // Only the presence of an edge value matters here; the outline is always drawn in grey, at
        // the same radius as the fill.
        edgeColor?.let {
            paint.color = Color.GRAY
            canvas.drawCircle(cx, cy, r, paint)
        }
        if (checked) {
            // The check ring is black on colours with luminance above 0.5 and white on darker
            // ones. It is never larger than the swatch itself.
            paint.color = if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE
            canvas.drawCircle(cx, cy, checkRadius.toFloat().coerceAtMost(r), paint)
        }
    }
}
