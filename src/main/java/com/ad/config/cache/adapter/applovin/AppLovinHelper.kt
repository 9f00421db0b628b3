package com.ad.config.cache.adapter.applovin

import android.app.Activity
import com.applovin.adview.AppLovinInterstitialActivity

/**
 * The check is by class, so a subclass of the activity counts too.
 */
object AppLovinHelper {
    /**
     * Whether the activity is AppLovin's own full-screen ad activity.
     */
    fun isAppLovinActivity(activity: Activity): Boolean = activity is AppLovinInterstitialActivity
}
