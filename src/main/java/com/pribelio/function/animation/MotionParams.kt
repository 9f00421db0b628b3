/*
 * Holds one timed motion for a single element: start and end values for scale, alpha and rotation,
 * a pivot, a translation, an interpolator and a start/end time window. shiftTime and createRandom
 * multiply their time inputs by 1000 before storing them. shiftTime moves the whole window to a
 * new base and keeps its length. createRandom builds an instance that sets one of three rotation
 * presets or none.
 */
package com.pribelio.function.animation

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

class MotionParams {
    var startScale: Float = 0.toFloat()
    var endScale: Float = 0.toFloat()
        private set
    var startAlpha: Float = 0.toFloat()
    var endAlpha: Float = 0.toFloat()
        private set
    var startRotation: Float = 0.toFloat()
    var endRotation: Float = 0.toFloat()
    var pivotX: Float = 0.toFloat()
    var pivotY: Float = 0.toFloat()
        private set
    var translateX: Float = 0.toFloat()
        private set
    var translateY: Float = 0.toFloat()
        private set
    var startTime: Long = 0
    var endTime: Long = 0
    var interpolator: Interpolator = LinearInterpolator()
        private set
    var isEnabled: Boolean = false

    /**
     * Length of the window in stored units; it is negative if endTime precedes startTime.
     */
    fun getDuration(): Long {
        return endTime - startTime
    }

    fun shiftTime(baseTime: Long?, startTime: Long?) {
        if (baseTime != null) {
            // Example: base 3 with a stored start of 1000 gives a shift of 2000, which moves a
            // 1000..1500 window to 3000..3500.
            val shift = baseTime * 1000 - this.startTime
            this.startTime += shift
            this.endTime += shift
        }
    }

    companion object Factory {
        fun createRandom(baseTime: Long, startTime: Long): MotionParams {
            val motionParams = MotionParams()
            val totalLength = (startTime - baseTime) * 1000

            // Math.round(Math.random()) is 1 about half the time, so about half the results keep
            // every field at its default. Within this branch, the first preset is picked about
            // half the time and each of the other two about a quarter.
            if (Math.round(Math.random()) == 1L) {
                if (Math.round(Math.random()) == 1L) {
                    motionParams.startRotation = 1.0F
                    motionParams.endRotation = 1.2F
                    // This preset spans from baseTime to startTime. The other two last a fixed
                    // 1000 and 500 input units from baseTime.
                    motionParams.startTime = baseTime * 1000
                    motionParams.endTime = startTime * 1000
                } else if (Math.round(Math.random()) == 1L) {
                    motionParams.startRotation = 4.0F
                    motionParams.endRotation = 1.0F
                    motionParams.startTime = baseTime * 1000
                    motionParams.endTime = (baseTime + 1000) * 1000
                } else {
                    motionParams.startRotation = 0.0F
                    motionParams.endRotation = 1.0F
                    motionParams.startTime = baseTime * 1000
                    motionParams.endTime = (baseTime + 500) * 1000
                }
            }

            return motionParams
        }
    }
}
