package com.ad.config.cache.adapter

import android.graphics.drawable.Drawable
import android.view.View

/**
 * A native ad's parts, which a binder places into the app's layout.
 */
interface AdViewDecorator {
    fun getAdvertiserName(): String?
    fun getAdChoicesIcon(): Drawable?
    fun getSocialContext(): String?
    fun getAdIcon(): Drawable?
    fun getStarRating(): Float
    /**
     * The texts may be null; createIntent puts them in as they are.
     */
    fun getCallToAction(): String?
    fun getBodyText(): String?
    fun getHeadline(): String?
    fun getMediaView(): View?
    fun getIconView(): View?
    fun getOptionsView(): View?
    fun clearView(parentView: View?)

    /** Styles one of the ad's views as it joins the layout. */
    fun decorateView(view: View) {}

    /**
     * No cover image unless the network supplies one.
     */
    fun getCoverImage(): Drawable? = null
}
