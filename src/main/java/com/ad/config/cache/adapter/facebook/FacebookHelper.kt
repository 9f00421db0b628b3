package com.ad.config.cache.adapter.facebook

import android.app.Activity
import com.facebook.ads.AudienceNetworkActivity

object FacebookHelper {
    /**
     * Whether the activity is Facebook's own full-screen ad activity.
     */
    fun isFacebookActivity(activity: Activity): Boolean = activity is AudienceNetworkActivity
}
