/*
 * Builds OpenGL ES 4x4 matrices as column-major float arrays. One method writes an orthographic
 * projection multiplied by a fixed camera view, sized so that a photo's aspect ratio fits a
 * surface. The others flip an existing matrix in place or return a new identity matrix.
 */
package com.pribelio.function.media

import android.opengl.Matrix
import java.util.Stack

object MatrixUtil {
    private const val MODE_FIRST = 1
    private const val MODE_SECOND = 2
    private const val MODE_THIRD = 3
    private const val MODE_FOURTH = 4
    private val matrixStack = Stack<FloatArray>()

    @JvmStatic
    fun clearStack() {
        matrixStack.clear()
    }

    /**
     * Compute orthogonal matrix combined with the camera view.
     */
    @JvmStatic
    fun computeOrthoMatrix(matrix: FloatArray,
                           photoWidth: Int,
                           photoHeight: Int,
                           surfaceWidth: Int,
                           surfaceHeight: Int) {
        // Any non-positive size returns early and leaves the output matrix untouched.
        if (photoWidth <= 0 || photoHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) return

        val photoRatio = photoWidth.toFloat() / photoHeight
        val surfaceRatio = surfaceWidth.toFloat() / surfaceHeight
        val projectionMatrix = FloatArray(16)
        val cameraMatrix = FloatArray(16)

        // When the photo is wider than the surface, the horizontal range is narrowed; otherwise
        // the vertical range is. Example: a 1920x1080 photo (1.78) on a 1080x1920 surface (0.5625)
        // gives x from -0.32 to 0.32 and y from -1 to 1.
        if (photoRatio > surfaceRatio) {
            Matrix.orthoM(projectionMatrix,
                          0,
                          -surfaceRatio / photoRatio,
                          surfaceRatio / photoRatio,
                          -1F,
                          1F,
                          1F,
                          3F)
        } else {
            Matrix.orthoM(projectionMatrix,
                          0,
                          -1F,
                          1F,
                          -photoRatio / surfaceRatio,
                          photoRatio / surfaceRatio,
                          1F,
                          3F)
        }

        // Set the camera position (View matrix).
        Matrix.setLookAtM(cameraMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f)

        // Calculate the projection and view transformation.
        Matrix.multiplyMM(matrix, 0, projectionMatrix, 0, cameraMatrix, 0)
    }

    /**
     * Post-multiplies the scale onto m, so vertices are flipped before the transform already in m.
     * The same array is returned. Both flags negate x and y together.
     */
    @JvmStatic
    fun applyFlip(m: FloatArray, vFlip: Boolean, hFlip: Boolean): FloatArray {
        when {
            vFlip -> {
                if (hFlip) {
                    Matrix.scaleM(m, 0, -1f, -1f, 1f)
                } else {
                    Matrix.scaleM(m, 0, 1f, -1f, 1f)
                }
            }

            hFlip -> Matrix.scaleM(m, 0, -1f, 1f, 1f)

            else -> {
                // no flip
            }
        }

        return m
    }

    /**
     * Returns a new array on each call, so callers may change it without affecting other callers.
     */
    @JvmStatic
    fun identityMatrix(): FloatArray {
        return floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)
    }
}
