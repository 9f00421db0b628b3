/*
 * Decodes bitmaps from app assets or from a given Resources object and keeps them in one shared
 * weak-keyed map. Keys are strings built from the path, or the package name and id, with a size
 * suffix for scaled copies. Each loader looks in the map first and decodes again only when the
 * entry is missing, is not a Bitmap or has been recycled. Scaled loaders fetch the original
 * through the matching unscaled loader, so both the original and the scaled copy end up cached.
 */
package com.pribelio.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.absbase.AppContext
import java.io.IOException
import java.io.InputStream
import java.util.WeakHashMap

/**
 * Cache to load and reuse bitmaps from assets and resources
 */
object BitmapCache {
  /**
   * Values are typed Any, so every lookup checks that the entry is a Bitmap before reusing it.
   */
  private val cache = WeakHashMap<String, Any>()

  /**
   * Returns null for a null path or when the asset cannot be opened; the caller owns the stream
   * and must close it, as loadAssetBitmap does with use.
   */
  fun openAsset(path: String?): InputStream? {
    path ?: return null
    try {
      val am = AppContext.context.assets
      return am.open(path)
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null
  }

  fun loadAssetBitmap(path: String?): Bitmap? {
    path ?: return null
    var bitmap = cache[path + "_bitmap"]
    if (bitmap != null && bitmap is Bitmap && !bitmap.isRecycled) return bitmap
    val stream = openAsset(path) ?: return null
    bitmap = stream.use { BitmapFactory.decodeStream(it) }
    bitmap?.let { cache[path + "_bitmap"] = it }
    return bitmap as Bitmap?
  }

  fun loadResourceBitmap(resource: Resources, packageName: String, resId: Int): Bitmap? {
    // Zero is never a valid Android resource id, so it returns null without touching the cache.
    if (resId == 0) return null
    val cacheKey = packageName + "_" + resId + "_bitmap"
    var b = cache[cacheKey]
    if (b != null && b is Bitmap && !b.isRecycled) return b
    b = BitmapFactory.decodeResource(resource, resId)
    b?.run { cache[cacheKey] = this }
    return b
  }

  /**
   * Load from assets and scale the bitmap to fit exactly to (width x height). Will cache both original and scaled bitmaps
   * for later re-use.
   */
  fun loadScaledAssetBitmap(path: String?, width: Int, height: Int): Bitmap? {
    val cacheKey = path + "_bitmap_scale_" + width + "x" + height
    val b: Bitmap = loadAssetBitmap(path) ?: return null
    return scaleCached(cacheKey, b, width, height)
  }

  fun loadScaledResourceBitmap(resource: Resources, packageName: String, resId: Int, width: Int, height: Int): Bitmap? {
    val cacheKey = packageName + "_" + resId + "_bitmap_scale_" + width + "x" + height
    val b: Bitmap = loadResourceBitmap(resource, packageName, resId) ?: return null
    return scaleCached(cacheKey, b, width, height)
  }

  /**
   * The ratios multiply back to the requested size: a 400x300 bitmap asked for at 200x150 gives
   * ratios 0.5 and 0.5, so 400*0.5=200 and 300*0.5=150.
   */
  private fun scaleCached(cacheKey: String, b: Bitmap, width: Int, height: Int): Bitmap? {
    var scaled = cache[cacheKey] as? Bitmap
    if (scaled != null && !scaled.isRecycled) return scaled
    val xPercent = width.toFloat() / b.width.toFloat()
    val yPercent = height.toFloat() / b.height.toFloat()
    scaled = Bitmap.createScaledBitmap(b, (b.width * xPercent).toInt(), (b.height * yPercent).toInt(), true)
    scaled?.run { cache[cacheKey] = this }
    return scaled
  }
}
