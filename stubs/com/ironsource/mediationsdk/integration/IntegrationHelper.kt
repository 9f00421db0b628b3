// Stand-in for IronSource's integration check (see ../IronSource.kt): it only logs that it ran.
package com.ironsource.mediationsdk.integration

import android.app.Activity
import android.util.Log

object IntegrationHelper {
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        Log.d("IntegrationHelper", "integration of " + activity.packageName)
    }
}
