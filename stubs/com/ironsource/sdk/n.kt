// Stand-in for an IronSource internal that the app calls before IronSource.init, under the name
// it calls (see ../mediationsdk/IronSource.kt); it hands the SDK its activity.
package com.ironsource.sdk

import android.app.Activity

object n {
    @JvmStatic
    var activity: Activity? = null
        private set

    @JvmStatic
    fun c(activity: Activity) {
        this.activity = activity
    }
}
