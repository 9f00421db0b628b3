/*
 * Grows a rectangle on every side, mutating and returning it: left 10 and right 20 inflated by 5
 * become 5 and 25.
 */
package com.pribelio.utils

import android.graphics.Rect
import android.graphics.RectF

fun RectF.inflate(amount: Float): RectF {
  left -= amount
  right += amount
  top -= amount
  bottom += amount
  return this
}

fun Rect.inflate(amount: Int): Rect {
  left -= amount
  right += amount
  top -= amount
  bottom += amount
  return this
}
