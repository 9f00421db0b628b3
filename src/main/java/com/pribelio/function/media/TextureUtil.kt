/*
 * Sets up 2D textures and framebuffer attachments through GLES20, which needs a current GL context
 * on the calling thread. createTextures allocates empty textures with default sampling.
 * bindFramebufferTexture attaches one of them as the color target, so later draws render into it
 * until unbindFramebuffer restores the default framebuffer.
 */
package com.pribelio.function.media

import android.opengl.GLES20
import javax.microedition.khronos.opengles.GL10

object TextureUtil {
    /**
     * Acts on whichever texture is bound to GL_TEXTURE_2D, so bind one first. These filters need
     * no mipmaps, and with edge clamping they let non-power-of-two sizes sample in OpenGL ES 2.0.
     */
    @JvmStatic
    fun setDefaultTexParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GL10.GL_TEXTURE_MIN_FILTER,
                               GL10.GL_NEAREST.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GL10.GL_TEXTURE_MAG_FILTER,
                               GL10.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GL10.GL_TEXTURE_WRAP_S,
                               GL10.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GL10.GL_TEXTURE_WRAP_T,
                               GL10.GL_CLAMP_TO_EDGE.toFloat())
    }

    @JvmStatic
    fun createTextures(count: Int,
                       textures: IntArray,
                       offset: Int,
                       format: Int,
                       width: Int,
                       height: Int) {
        // Writes count names into textures starting at offset, so the array needs offset + count
        // slots.
        GLES20.glGenTextures(count, textures, offset)
        for (index in 0 until count) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[offset + index])
            // Null data reserves width x height storage with undefined contents. format serves as
            // both the internal format and the pixel format.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                                0,
                                format,
                                width,
                                height,
                                0,
                                format,
                                GLES20.GL_UNSIGNED_BYTE,
                                null)
            setDefaultTexParams()
        }
        // Leaves no texture bound, so later texture calls do not alter the last one created.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    @JvmStatic
    fun bindFramebufferTexture(fb: Int, texture: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                                      GLES20.GL_COLOR_ATTACHMENT0,
                                      GLES20.GL_TEXTURE_2D,
                                      texture,
                                      0)
    }

    @JvmStatic
    fun unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }
}
