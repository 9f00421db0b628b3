package com.pribelio.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.android.absbase.AppContext
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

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
        if (view == null) return
        Glide.with(view.context).load(url).into(view)
    }

    /**
     * Shows the placeholder until the image is there, and when it cannot be loaded.
     */
    @JvmStatic
    fun load(url: String?, placeholderRes: Int, view: ImageView?) {
        if (view == null) return
        Glide.with(view.context).load(url)
            .apply(view.context.getDrawable(placeholderRes).let { com.bumptech.glide.request.RequestOptions().placeholder(it).error(it) })
            .into(view)
    }

    /**
     * Hands the loaded bitmap to the callback, or null when it cannot be loaded.
     */
    @JvmStatic
    fun loadBitmap(context: Context, url: String, callback: BitmapCallback) {
        Glide.with(context).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = callback.onLoaded(resource)

            override fun onLoadFailed(errorDrawable: Drawable?) = callback.onLoaded(null)
        })
    }

    @JvmStatic
    fun onLowMemory() = Glide.get(AppContext.context).clearMemory()

    @JvmStatic
    fun onTrimMemory(level: Int) = Glide.get(AppContext.context).trimMemory(level)

    @JvmStatic
    fun onAppBackground() = Glide.get(AppContext.context).clearMemory()
}
