package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** An on/off switch that its owner flips on click. */
class SettingCheck @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var checked = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Only redraws. A click does not flip the state, so the owner must call this.
     */
    fun setCheck(checked: Boolean) {
        this.checked = checked
        invalidate()
    }

    fun isChecked(): Boolean = checked

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        paint.color = if (checked) Color.parseColor("#FF5722") else Color.parseColor("#616161")
        canvas.drawRoundRect(0f, h / 4, w, h * 3 / 4, h / 4, h / 4, paint)
        paint.color = Color.WHITE
        // The knob sits at the right end when checked and the left end otherwise. A radius of h/2
        // - 2 keeps it 2 px inside the view.
        canvas.drawCircle(if (checked) w - h / 2 else h / 2, h / 2, h / 2 - 2, paint)
    }
}
