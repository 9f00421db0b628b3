package com.android.absbase.ui.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.absbase.AppContext

/**
 * Builds a native ad's view: inflates the caller's layout and binds the cached ad that the loaded
 * Intent names into it.
 */
class AdController private constructor(private val layoutRes: Int) {
    private var intent: Intent? = null

    var baseAdView: BaseAdView? = null
        private set

    fun load(intent: Intent) {
        this.intent = intent
    }

    fun createView(): View {
        // The layout is inflated without a parent, so the root's layout params are dropped.
        val view = LayoutInflater.from(AppContext.context).inflate(layoutRes, null) as ViewGroup
        val binder = NativeAdBinder.create(view)
        // Without a load() first, the view is built with nothing bound.
        intent?.let { binder.bindIntent(it) }
        // Every createView call replaces baseAdView.
        baseAdView = BaseAdView(binder)
        return view
    }

    companion object {
        @JvmStatic
        fun create(layoutRes: Int, listener: Any?): AdController = AdController(layoutRes)
    }
}

/** The binder behind an ad's view, which destroys it. */
class BaseAdView(val adViewInterface: NativeAdBinder?)
