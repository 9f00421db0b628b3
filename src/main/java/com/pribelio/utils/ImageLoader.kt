package com.pribelio.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.android.absbase.AppContext
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.pribelio.glide.GlideProvider

/**
 * Loads images (files or URLs) into views through Glide, and frees its memory when the system
 * asks.
 */
object ImageLoader {

    interface BitmapCallback {
        fun onLoaded(obj: Any?)
    }

    @JvmStatic
    fun load(url: String?, view: ImageView?) {
        // A null view loads nothing and reports nothing.
        if (view == null) return
        GlideProvider.getRequestManager(view.context).load(url).into(view)
    }

    /**
     * Shows the placeholder until the image is there, and when it cannot be loaded.
     */
    @JvmStatic
    fun load(url: String?, placeholderRes: Int, view: ImageView?) {
        if (view == null) return
        // One drawable serves as both placeholder and error image. An unknown resource id makes
        // getDrawable throw before Glide is reached.
        GlideProvider.getRequestManager(view.context).load(url)
            .apply(view.context.getDrawable(placeholderRes).let { com.bumptech.glide.request.RequestOptions().placeholder(it).error(it) })
            .into(view)
    }

    /**
     * Hands the loaded bitmap to the callback, or null when it cannot be loaded.
     */
    @JvmStatic
    fun loadBitmap(context: Context, url: String, callback: BitmapCallback) {
        // A SimpleTarget asks for the original size, so the bitmap is decoded at full size.
        GlideProvider.getRequestManager(context).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = callback.onLoaded(resource)

            // Failure uses the same callback with null, so every onLoaded must handle null.
            override fun onLoadFailed(errorDrawable: Drawable?) = callback.onLoaded(null)
        })
    }

    @JvmStatic
    fun onLowMemory() = GlideProvider.getGlide(AppContext.context).clearMemory()

    @JvmStatic
    fun onTrimMemory(level: Int) = GlideProvider.getGlide(AppContext.context).trimMemory(level)

    /**
     * Going to the background drops the whole memory cache, as on low memory. The disk cache is
     * kept.
     */
    @JvmStatic
    fun onAppBackground() = GlideProvider.getGlide(AppContext.context).clearMemory()
}
