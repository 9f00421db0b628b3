package com.ad.config.cache.adapter.unity

import android.app.Activity
import com.unity3d.ads.adunit.AdUnitActivity

/**
 * The check is by class, so a subclass of AdUnitActivity counts too.
 */
object UnityHelper {
    /**
     * Whether the activity is Unity's own full-screen ad activity.
     */
    fun isUnityActivity(activity: Activity): Boolean = activity is AdUnitActivity
}
