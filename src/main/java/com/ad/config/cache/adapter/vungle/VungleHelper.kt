package com.ad.config.cache.adapter.vungle

import android.app.Activity
import com.vungle.warren.AdActivity

/**
 * Vungle's AdActivity, not AdMob's class of the same name; subclasses count too.
 */
object VungleHelper {
    /**
     * Whether the activity is Vungle's own full-screen ad activity.
     */
    fun isVungleActivity(activity: Activity): Boolean = activity is AdActivity
}
