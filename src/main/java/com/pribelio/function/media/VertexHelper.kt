/*
 * Reads text assets and fits a quad's vertex positions to a surface. fitVertices rewrites the x
 * and y entries of an interleaved vertex array in place. It scales the image to fit inside the
 * surface, rotates the first four vertices in an aspect-corrected space, then applies a view scale
 * and an offset converted to normalized device coordinates.
 */
package com.pribelio.function.media

import com.android.absbase.AppContext
import com.pribelio.utils.PointRotator

object VertexHelper {
    var orientation = -1
        private set
    var scaleMode = -1
        private set
    var fillMode = 1
        private set

    @JvmStatic
    fun readAssetText(path: String): String? {
        // Reads the asset in 1024-byte chunks and turns CRLF line endings into LF. Any exception,
        // such as a missing asset, returns null.
        return AppContext.context.resources.let { res ->
            try {
                StringBuilder().also { sb ->
                    res.assets.open(path).use {
                        ByteArray(1024).let { buffer ->
                            var len = 0
                            while (true) {
                                len = it.read(buffer)

                                if (-1 == len) break

                                sb.append(String(buffer, 0, len))
                            }
                        }
                    }
                }.toString().replace("\\r\\n".toRegex(), "\n")
            } catch (e: Exception) {
                null
            }
        }
    }

    fun fitVertices(cube: FloatArray,
                    stride: Int,
                    surfaceWidth: Float,
                    surfaceHeight: Float,
                    imageWidth: Float,
                    imageHeight: Float,
                    rotateAngle: Float,
                    viewScale: Float,
                    viewMatrixOffsetX: Float,
                    viewMatrixOffsetY: Float) {
        // NOTE: Scale image to fit surface.
        val fitWidthScale = surfaceWidth / imageWidth
        val fitHeightScale = surfaceHeight / imageHeight
        // Example: a 1080x1920 surface and a 1920x1080 image give a minimum scale of 0.5625, a
        // fitted 1080x608 image, widthRatio 1 and heightRatio about 3.16.
        val minFitScale = minOf(fitWidthScale, fitHeightScale)
        val fitImageWidth = Math.round(imageWidth * minFitScale)
        val fitImageHeight = Math.round(imageHeight * minFitScale)
        val widthRatio = surfaceWidth / fitImageWidth
        val heightRatio = surfaceHeight / fitImageHeight
        var widthRatioPre = 1.0f
        var heightRatioPre = 1.0f

        // Compensate the surface aspect ratio on its longer side.
        if (surfaceHeight > surfaceWidth) {
            heightRatioPre = 1.0f * surfaceWidth / surfaceHeight
        } else if (surfaceHeight < surfaceWidth) {
            widthRatioPre = 1.0f * surfaceHeight / surfaceWidth
        }

        for (index in cube.indices) {
            when (index % stride) {
                // Each vertex takes stride floats, with x at offset 0 and y at offset 1; other
                // offsets are left as they are. Dividing by the pre ratio makes units equal on
                // both axes, so the rotation does not shear, and the second loop multiplies the
                // ratio back. In the example, y = 1 becomes 0.563 here and ends at 0.317 before
                // the view scale is applied.
                0 -> cube[index] = cube[index] / widthRatioPre / widthRatio
                1 -> cube[index] = cube[index] / heightRatioPre / heightRatio
            }
        }

        // Rotate the four corner vertices.
        if (rotateAngle != 0.0f) {
            // Rotates only the first four vertices, so cube must hold at least 4 * stride floats.
            PointRotator.rotatePoint(cube, stride * 0, rotateAngle)
            PointRotator.rotatePoint(cube, stride * 1, rotateAngle)
            PointRotator.rotatePoint(cube, stride * 2, rotateAngle)
            PointRotator.rotatePoint(cube, stride * 3, rotateAngle)
        }

        // Convert the view offset into normalized device coordinates.
        val translateX =
                (2.0f * ((viewMatrixOffsetX - (surfaceWidth - imageWidth) / 2) / surfaceWidth))
        // An offset equal to the centering margin, (surface - image) / 2, gives 0. The factor 2
        // maps a fraction of the surface onto the -1..1 span.
        val translateY = (2.0f * ((viewMatrixOffsetY - (surfaceHeight - imageHeight) / 2) / surfaceHeight))

        for (index in 0 until cube.size) {
            when (index % stride) {
                0 -> cube[index] =
                        viewScale * (cube[index] * widthRatioPre) + translateX
                1 -> cube[index] =
                        viewScale * (cube[index] * heightRatioPre) + translateY
            }
        }
    }
}
