/*
 * Collects settings on a Request, then starts a Glide load in into. The placeholder is always
 * applied. A width set through size overrides the load width and keeps the original height. The
 * caller's Listener hears Glide's failure or ready callback.
 */
package com.ads.sdk.util.image

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Loads an ad's images through Glide: request().with(context).load(url).size(px).placeholder(res)
 * .build().listener(...).into(view).
 */
object ImageLoader {
    /**
     * Each return value goes straight back to Glide. True means the listener has handled the
     * result, so Glide leaves the target alone.
     */
    abstract class Listener<T> {
        abstract fun onLoadFailed(e: Exception?, drawable: Drawable?): Boolean

        abstract fun onResourceReady(resource: T): Boolean
    }

    class Request {
        private var context: Context? = null
        private var url: String? = null
        /**
         * Int.MIN_VALUE marks that no width was set.
         */
        private var size = Int.MIN_VALUE
        /**
         * Passed to RequestOptions.placeholder even when it is left at 0.
         */
        private var placeholder = 0
        private var listener: Listener<Any>? = null

        fun with(context: Context) = apply { this.context = context }

        fun load(url: String?) = apply { this.url = url }

        /** The width to load at; Int.MIN_VALUE keeps the image's own size. */
        fun size(size: Int) = apply { this.size = size }

        fun placeholder(res: Int) = apply { placeholder = res }

        /**
         * Returns this same object, so a reused Request keeps the settings of its earlier load.
         */
        fun build() = this

        fun listener(listener: Listener<Any>) = apply { this.listener = listener }

        fun into(view: ImageView) {
            var options = RequestOptions().placeholder(placeholder)
            if (size != Int.MIN_VALUE) options = options.override(size, Target.SIZE_ORIGINAL)
            // With no context from with, the view's own context drives Glide. The url, even a null
            // one, is handed over unchanged.
            Glide.with(context ?: view.context).load(url).apply(options).listener(object : RequestListener<Drawable> {
                // Glide's exception is passed on and the drawable is always null. With no
                // listener, false leaves the failure to Glide.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean =
                    listener?.onLoadFailed(e, null) ?: false

                // Only the drawable reaches the listener, typed as Any.
                override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean =
                    listener?.onResourceReady(resource) ?: false
            }).into(view)
        }
    }

    fun request() = Request()

    /**
     * Cancels any Glide load into the view and drops what Glide holds for it.
     */
    fun clear(context: Context, view: ImageView) {
        Glide.with(context).clear(view)
    }
}
