package com.ad.config.cache.adapter.admob

import android.app.Activity
import com.google.android.gms.ads.AdActivity

/**
 * The check is by class, so a subclass of AdActivity counts too; Vungle's class of the same name
 * does not.
 */
object AdMobHelper {
    /**
     * Whether the activity is AdMob's own full-screen ad activity.
     */
    fun isAdMobActivity(activity: Activity): Boolean = activity is AdActivity
}
