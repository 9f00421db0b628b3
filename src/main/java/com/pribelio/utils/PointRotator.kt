/*
 * Rotates a 2D point in place within a float array using the standard rotation matrix about the
 * origin; zero degrees leaves it untouched.
 */
package com.pribelio.utils

import kotlin.math.cos
import kotlin.math.sin

object PointRotator {

  // rotates the point stored at point[offset], point[offset + 1] around the origin
  fun rotatePoint(point: FloatArray, offset: Int, degrees: Float) {
    if (degrees != 0f) {
      val radians = Math.toRadians(degrees.toDouble())
      val cosValue = cos(radians).toFloat()
      val sinValue = sin(radians).toFloat()
      val x = point[offset]
      val y = point[offset + 1]
      // Rotating (1,0) by 90 degrees gives about (0,1).
      point[offset] = cosValue * x - y * sinValue
      point[offset + 1] = sinValue * x + y * cosValue
    }
  }
}
