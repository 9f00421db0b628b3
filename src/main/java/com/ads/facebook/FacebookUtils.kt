package com.ads.facebook

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.android.absbase.AppContext
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.MediaView

/**
 * The Facebook adapters' helper: starts Audience Network once, tells whether it runs, tears a
 * media view down, and recognises Facebook's own full-screen ad activity.
 */
object FacebookUtils {
    /**
     * One shared error object for every unsupported-ad failure.
     */
    val UNSUPPORTED_FACEBOOK_AD_ERROR = AdError(1001, "facebook ads not supported")

    fun init() {
        // Checked first, so a second init does not start Audience Network again.
        if (!AudienceNetworkAds.isInitialized(AppContext.context)) AudienceNetworkAds.initialize(AppContext.context)
    }

    /**
     * True only once Audience Network has been started with the app context.
     */
    fun isSupported(): Boolean = AudienceNetworkAds.isInitialized(AppContext.context)

    fun isFacebookActivity(activity: Activity): Boolean = activity is AudienceNetworkActivity

    /** Only a MediaView is torn down: detached from its parent, its listener dropped, then destroyed. */
    fun releaseView(view: View?) {
        if (view is MediaView) {
            (view.parent as? ViewGroup)?.removeView(view)
            view.setListener(null)
            view.destroy()
        }
    }
}
