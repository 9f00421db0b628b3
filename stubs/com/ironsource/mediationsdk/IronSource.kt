// Stand-in for the IronSource mediation SDK (com.ironsource), which no registry serves: it records
// the app key and the ad units it was started with.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    @JvmStatic
    var appKey: String? = null
        private set

    @JvmStatic
    val units = LinkedHashSet<AD_UNIT>()

    @JvmStatic
    fun init(activity: Activity, appKey: String, vararg units: AD_UNIT) {
        this.appKey = appKey
        this.units.addAll(units)
    }
}
