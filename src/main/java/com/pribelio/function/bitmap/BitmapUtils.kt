package com.pribelio.function.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileInputStream
import java.io.IOException

/** Decoding, cropping and recycling of the editor's bitmaps. */
object BitmapUtils {
    /** Decodes [path] scaled down by powers of two until it fits [maxWidth] x [maxHeight]. */
    fun decodeSampledBitmap(path: String?, maxWidth: Int, maxHeight: Int): Bitmap? {
        if (path == null) return null
        // The first pass reads only the size and allocates no pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(path, options)
        var sample = 1
        // Checks the size after one more halving. For example, 4000x3000 into 1080x1080: 2000
        // still reaches 1080, so the sample becomes 2; 1000 doesn't, so it stays 2 and decodes at
        // 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        return decode(path, options)
    }

    fun decodeBitmap(path: String?): Bitmap? = path?.let { decode(it, null) }

    /**
     * Any IOException, such as a missing file, gives null.
     */
    private fun decode(path: String, options: BitmapFactory.Options?): Bitmap? = try {
        FileInputStream(path).use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: IOException) {
        null
    }

    /** The centre of [bitmap] cut to the ratio of [width] x [height] and scaled to that size. */
    fun cropToRatio(bitmap: Bitmap?, width: Float, height: Float): Bitmap? {
        if (bitmap == null || bitmap.isRecycled || width <= 0 || height <= 0) return null
        // Takes the larger scale so the cut fills the target on both sides. For example, 1000x1000
        // to 1600x900: scale 1.6, a 1000x562 cut from y=219, scaled to 1600x900.
        val scale = maxOf(width / bitmap.width, height / bitmap.height)
        // Clamped so rounding never cuts less than 1 pixel or more than the source.
        val cropWidth = (width / scale).toInt().coerceIn(1, bitmap.width)
        val cropHeight = (height / scale).toInt().coerceIn(1, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - cropWidth) / 2, (bitmap.height - cropHeight) / 2, cropWidth, cropHeight)
        return Bitmap.createScaledBitmap(cropped, width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1), true)
    }

    fun recycleBitmap(bitmap: Bitmap?) {
        // Ignores null and already recycled bitmaps, so repeated calls do nothing.
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }
}
