package com.ad.config.cache.adapter.mopub

import android.app.Activity
import com.mopub.mobileads.MoPubActivity

/**
 * The check is by class, so a subclass of MoPubActivity counts too.
 */
object MoPubHelper {
    /**
     * Whether the activity is MoPub's own full-screen ad activity.
     */
    fun isMoPubActivity(activity: Activity): Boolean = activity is MoPubActivity
}
