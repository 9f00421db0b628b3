// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves: it records the app id
// and zones it was configured with, and answers a request of a configured zone on the main thread
// with a plain filled interstitial (not filled when a test sets [filled] false), reaching no
// network. The interstitial shows on AdColonyInterstitialActivity; its closing is the ad's close.
package com.adcolony.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object AdColony {
    @JvmStatic
    var appId: String? = null
        private set

    @JvmStatic
    val zones = LinkedHashSet<String>()

    /** Whether requests are filled. */
    @JvmStatic
    var filled = true

    internal var context: Context? = null
    internal var showing: AdColonyInterstitial? = null

    @JvmStatic
    fun configure(activity: Activity, appId: String, vararg zoneIds: String): Boolean = configure(activity.application, appId, *zoneIds)

    @JvmStatic
    fun configure(application: Application, appId: String, vararg zoneIds: String): Boolean {
        this.appId = appId
        zones.addAll(zoneIds)
        context = application
        return true
    }

    @JvmStatic
    fun requestInterstitial(zoneId: String, listener: AdColonyInterstitialListener, options: AdColonyAdOptions?): Boolean {
        val fill = filled && zoneId in zones
        Handler(Looper.getMainLooper()).post {
            if (fill) listener.onRequestFilled(AdColonyInterstitial(zoneId, listener)) else listener.onRequestNotFilled(AdColonyZone(zoneId))
        }
        return true
    }
}

class AdColonyAdOptions

class AdColonyZone(val zoneID: String)

class AdColonyInterstitial(val zoneID: String, internal val listener: AdColonyInterstitialListener) {
    var isDestroyed = false
        private set

    fun show(): Boolean {
        val context = AdColony.context ?: return false
        if (isDestroyed) return false
        AdColony.showing = this
        context.startActivity(Intent(context, AdColonyInterstitialActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    fun destroy() {
        isDestroyed = true
    }
}

abstract class AdColonyInterstitialListener {
    abstract fun onRequestFilled(ad: AdColonyInterstitial?)
    open fun onRequestNotFilled(zone: AdColonyZone?) {}
    open fun onOpened(ad: AdColonyInterstitial?) {}
    open fun onClosed(ad: AdColonyInterstitial?) {}
    open fun onClicked(ad: AdColonyInterstitial?) {}
    open fun onLeftApplication(ad: AdColonyInterstitial?) {}
    open fun onExpiring(ad: AdColonyInterstitial?) {}
    open fun onAudioStarted(ad: AdColonyInterstitial?) {}
    open fun onAudioStopped(ad: AdColonyInterstitial?) {}
    open fun onIAPEvent(ad: AdColonyInterstitial?, productId: String?, engagementType: Int) {}
}
