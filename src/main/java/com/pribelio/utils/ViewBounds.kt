/*
 * Returns a view's bounds in window coordinates, from its window location and current size: at
 * (10,20) with size 100x50 it gives (10,20,110,70).
 */
package com.pribelio.utils

import android.graphics.RectF
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

object ViewBounds {
  private val counter = AtomicInteger(1);

  fun getBoundsInWindow(view: View): RectF {
    val points = IntArray(2)
    view.getLocationInWindow(points);
    val x = points[0]
    val y = points[1]
    return RectF(x.toFloat(), y.toFloat(), (x + view.width).toFloat(), (y + view.height).toFloat())
  }
}
