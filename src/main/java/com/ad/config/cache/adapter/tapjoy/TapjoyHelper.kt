package com.ad.config.cache.adapter.tapjoy

import android.app.Activity
import com.tapjoy.TJAdUnitActivity

/**
 * The check is by class, so a subclass of TJAdUnitActivity counts too.
 */
object TapjoyHelper {
    /**
     * Whether the activity is Tapjoy's own full-screen ad activity.
     */
    fun isTapjoyActivity(activity: Activity): Boolean = activity is TJAdUnitActivity
}
