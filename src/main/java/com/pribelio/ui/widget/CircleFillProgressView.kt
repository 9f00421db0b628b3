/*
 * Draws a pie slice in a centred square that grows clockwise from the top as progress nears
 * maxProgress. Both setters only store their value and invalidate.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A download's progress: a circle that fills clockwise from the top.
 */
class CircleFillProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() }
    private val oval = RectF()
    private var maxProgress = 100
    private var progress = 0

    fun setMaxProgress(max: Int) {
        maxProgress = max
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A zero or negative maximum draws nothing, so the division below never sees it.
        if (maxProgress <= 0) return
        val size = minOf(width, height).toFloat()
        oval.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        // Progress is clamped to 0..max first: with max 100, progress 25 sweeps 90 degrees, and
        // progress 150 gives a full circle.
        canvas.drawArc(oval, -90f, 360f * progress.coerceIn(0, maxProgress) / maxProgress, true, paint)
    }
}
