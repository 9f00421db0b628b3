/*
 * Maps an elapsed time onto a value between a start and an end through an Android Interpolator, in
 * three variants that follow the same time rules. A time at or before zero gives the start side, a
 * time past the duration gives the end side, and anything between uses the curve at currentTime /
 * duration. The variants differ in their result for two zero endpoints, in whether the result is
 * floored at zero, and in whether the span is added to a base value.
 */
package com.pribelio.function.animation

import android.view.animation.Interpolator

object InterpolatorUtil {

    @JvmStatic
    fun interpolateLinear(start: Float,
                          end: Float,
                          duration: Long,
                          currentTime: Long,
                          interpolator: Interpolator): Float {
        // Two zero endpoints return 0 before the interpolator is consulted.
        return if (start == 0.toFloat() && end == 0.toFloat()) {
            0F
        } else when {
            currentTime <= 0 -> {
                start
            }
            currentTime > duration -> {
                end
            }
            else -> {
                // A time equal to the duration lands here with fraction 1. Example: start 2, end
                // 6, duration 100, time 25 with a linear curve gives 2 + 4 * 0.25 = 3.
                start + (end - start) * interpolator.getInterpolation(currentTime / duration.toFloat())
            }
        }

    }

    @JvmStatic
    fun interpolateClamped(start: Float,
                           end: Float,
                           duration: Long,
                           currentTime: Long,
                           interpolator: Interpolator): Float {
        return if (start == 0.toFloat() && end == 0.toFloat()) {
            1F
        } else if (currentTime <= 0) {
            start
        } else if (currentTime > duration) {
            end
        } else {
            // Curve values that take the result below zero are floored at 0 here, while the start
            // and end branches are returned without flooring.
            Math.max(0F,
                     start + (end - start) * interpolator.getInterpolation(currentTime / duration.toFloat()))
        }
    }

    @JvmStatic
    fun interpolateFromBase(start: Float,
                            end: Float,
                            base: Float,
                            duration: Long,
                            currentTime: Long,
                            interpolator: Interpolator): Float {
        return if (start == 0.toFloat() && end == 0.toFloat()) {
            0F
        } else if (currentTime <= 0) {
            base + start
        } else if (currentTime > duration) {
            base + (end - start)
        } else {
            // Reduces to base + fraction * (end - start). Example: start 0, end 10, base 5 at the
            // halfway point gives 10. After the duration, the full span is held over base.
            base + interpolator.getInterpolation(currentTime / duration.toFloat()) * duration * ((end - start) / duration)
        }
    }
}
