/*
 * A FrameLayout that lets one external listener paint extra content while it draws, passing the
 * canvas, the current width and height, and the layout itself. The onAssistDraw hook runs after
 * the layout's own content and before its children are drawn. The onAssistDispatchDraw hook runs
 * after all children, so whatever it paints lands on top of them.
 */
package com.pribelio.ui.widget.gesture

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class EffectContainerLayout @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, set, defStyleAttr) {

  private var mAssistDrawListener: OnAssistDrawListener? = null

  interface OnAssistDrawListener {

    fun onAssistDraw(canvas: Canvas?, width: Int, height: Int, target: Any?)

    fun onAssistDispatchDraw(canvas: Canvas?, width: Int, height: Int, target: Any?)
  }

  var onAssistDrawListener: OnAssistDrawListener?
    get() = mAssistDrawListener
    set(value) {
      this.mAssistDrawListener = value
    }

  override fun dispatchDraw(canvas: Canvas?) {
    super.dispatchDraw(canvas)
    mAssistDrawListener?.onAssistDispatchDraw(canvas, width, height, this)
  }

  /**
   * Runs only when the framework draws this view's own content; a ViewGroup flagged as not drawing
   * skips onDraw and with it this hook.
   */
  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    mAssistDrawListener?.onAssistDraw(canvas, width, height, this)
  }
}
