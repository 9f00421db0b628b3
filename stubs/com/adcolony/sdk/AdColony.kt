// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves: it records the app id
// and zones it was configured with.
package com.adcolony.sdk

import android.app.Activity
import android.app.Application

object AdColony {
    @JvmStatic
    var appId: String? = null
        private set

    @JvmStatic
    val zones = LinkedHashSet<String>()

    @JvmStatic
    fun configure(activity: Activity, appId: String, vararg zoneIds: String): Boolean = configure(activity.application, appId, *zoneIds)

    @JvmStatic
    fun configure(application: Application, appId: String, vararg zoneIds: String): Boolean {
        this.appId = appId
        zones.addAll(zoneIds)
        return true
    }
}
