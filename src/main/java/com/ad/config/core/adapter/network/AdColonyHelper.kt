/*
 * Checks that an AdColony app id and a zone id are present and configures the AdColony SDK with
 * them. The Boolean result tells the caller whether to go on; AdColonyInterstitial.load treats
 * false as a failed load.
 */
package com.ad.config.core.adapter.network

import android.app.Activity
import android.app.Application
import android.content.Context
import com.ad.config.AdSdkSettings
import com.ad.config.AdSettings
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitialActivity
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils

object AdColonyHelper {

    private val logTag: String = AdColonyHelper::class.java.name
    private val debug: Boolean = DebugUtils.isDebug() || AdSdkSettings.isEnabled()

    /**
     * Returns false only when either id is null; an empty string passes. Returns true even for a
     * context that is neither an Activity nor an Application, and in that case configure is not
     * called.
     */
    fun init(context: Context, zoneId: String?): Boolean {
        val appId = AdSettings.config().platformIds().adColonyAppId()
        if (appId == null) {
            if (debug) ErrorLogger.log(logTag, "AdColony app id is null...")
            return false
        }

        if (zoneId == null) {
            if (debug) ErrorLogger.log(logTag, "AdColony zone id is null...")
            return false
        }

        // The two branches call separate configure overloads, one for an Activity and one for an
        // Application.
        if (context is Activity) {
            AdColony.configure(context, appId, zoneId)
        } else if (context is Application) {
            AdColony.configure(context, appId, zoneId)
        }
        return true
    }

    fun isAdColonyActivity(activity: Activity): Boolean {
        return activity is AdColonyInterstitialActivity
    }
}
