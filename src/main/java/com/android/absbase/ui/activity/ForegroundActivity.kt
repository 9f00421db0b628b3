package com.android.absbase.ui.activity

import android.app.Activity
import com.android.absbase.ui.BaseApplication

/**
 * The app's foreground activity, for SDKs that need an Activity.
 */
object ForegroundActivity {
    /**
     * The activity resumed last; throws when none is alive.
     */
    @JvmStatic
    fun currentActivity(): Activity = BaseApplication.lastResumedActivity() ?: throw IllegalStateException("no activity")
}
