package com.android.absbase.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Base class of the app's Application: records that the application has been created and how many
 * of its activities are started, so the app knows when it is in the background, and which one
 * it showed last.
 */
open class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // This is set before the callbacks are registered.
        initialized = true
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // A count, not a flag, covers one activity starting before another stops. Zero or less
        // means background.
        startedActivities++
    }

    override fun onActivityResumed(activity: Activity) {
        // It is held weakly so a finished activity can still be collected.
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var initialized = false
        private var startedActivities = 0
        private var resumedActivity: WeakReference<Activity>? = null

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        @JvmStatic
        fun isInBackground(): Boolean = startedActivities <= 0

        /** The activity resumed last, while it lives. */
        @JvmStatic
        fun lastResumedActivity(): Activity? = resumedActivity?.get()
    }
}
