/*
 * Holds the setup and logging shared by the IronSource adapters. init reads the app key from
 * AdSettings, picks an Activity and starts the SDK for one ad unit. Messages go to ErrorLogger
 * only when debug is on. Both the banner and interstitial adapters call init from their
 * constructors, so it runs once per adapter instance built.
 */
package com.ad.config.core.adapter.ironsource

import android.app.Activity
import android.content.Context
import com.ad.config.AdSdkSettings
import com.ad.config.AdSettings
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.ui.activity.ForegroundActivity
import com.android.absbase.utils.DebugUtils
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.sdk.controller.ControllerActivity
import com.ironsource.sdk.controller.InterstitialActivity
import com.ironsource.sdk.controller.OpenUrlActivity

object IronSourceHelper {

    private val logTag: String = IronSourceHelper::class.java.name
    /**
     * This is evaluated once, when the object is first used, so later changes to the debug or SDK
     * settings do not turn logging on or off.
     */
    private val debug: Boolean = DebugUtils.isDebug() || AdSdkSettings.isEnabled()

    fun init(context: Context, unit: IronSource.AD_UNIT) {
        val appKey = AdSettings.config().platformIds().ironSourceAppKey()

        // With a null or empty key, the SDK init call is skipped; the missing key is logged only
        // in debug.
        if (appKey.isNullOrEmpty()) {
            if (debug) ErrorLogger.log(logTag, "app key is null")
            return
        }

        // IronSource.init takes an Activity, so a non-Activity context is replaced by
        // ForegroundActivity.currentActivity().
        val activity: Activity = if (context is Activity) context else ForegroundActivity.currentActivity()
        com.ironsource.sdk.n.c(activity)
        IronSource.init(activity, appKey, unit)
        // Integration validation runs only in debug, after the SDK has been initialized.
        if (debug) {
            IntegrationHelper.validateIntegration(activity)
        }
    }

    /**
     * Returns true for any of the three IronSource SDK activity classes checked here.
     */
    fun isIronSourceActivity(activity: Activity): Boolean {
        return activity is ControllerActivity
                || activity is InterstitialActivity
                || activity is OpenUrlActivity
    }

    fun log(msg: String) {
        if (debug) {
            ErrorLogger.log(logTag, msg)
        }
    }
}
