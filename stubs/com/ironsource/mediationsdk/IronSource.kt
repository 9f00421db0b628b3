// Stand-in for the IronSource mediation SDK (com.ironsource), which no registry serves: it records
// the app key and the ad units it was started with, and answers each load on the main thread with
// a plain filled ad (or with [loadError] when a test sets one), reaching no network. An
// interstitial shows on the SDK's InterstitialActivity; its closing is the ad's close.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.sdk.controller.InterstitialActivity

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    @JvmStatic
    var appKey: String? = null
        private set

    @JvmStatic
    val units = LinkedHashSet<AD_UNIT>()

    /** The error the next loads answer with; null fills them. */
    @JvmStatic
    var loadError: IronSourceError? = null

    private var context: Context? = null
    private var interstitialListener: InterstitialListener? = null
    private var interstitialReady = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * The app key is kept but never checked here; the SDK validates it with IronSource's servers.
     */
    @JvmStatic
    fun init(activity: Activity, appKey: String, vararg units: AD_UNIT) {
        this.appKey = appKey
        this.units.addAll(units)
        context = activity.applicationContext
    }

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener?) {
        interstitialListener = listener
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean = interstitialReady

    @JvmStatic
    fun loadInterstitial() {
        val error = loadError
        main.post {
            if (error != null) {
                interstitialListener?.onInterstitialAdLoadFailed(error)
            } else {
                interstitialReady = true
                interstitialListener?.onInterstitialAdReady()
            }
        }
    }

    @JvmStatic
    fun showInterstitial() = showInterstitial("DefaultInterstitial")

    @JvmStatic
    fun showInterstitial(placement: String) {
        val context = this.context
        if (!interstitialReady || context == null) {
            interstitialListener?.onInterstitialAdShowFailed(IronSourceError(509, "no ads to show"))
            return
        }
        interstitialReady = false
        context.startActivity(Intent(context, InterstitialActivity::class.java)
            .putExtra("placement", placement).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun onInterstitialShown() {
        interstitialListener?.onInterstitialAdOpened()
        interstitialListener?.onInterstitialAdShowSucceeded()
    }

    internal fun onInterstitialClosed() {
        interstitialListener?.onInterstitialAdClosed()
    }

    @JvmStatic
    fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout = IronSourceBannerLayout(activity, size)

    @JvmStatic
    fun loadBanner(layout: IronSourceBannerLayout?, placement: String?) {
        val error = loadError
        main.post {
            val listener = layout?.listener ?: return@post
            if (error != null) {
                listener.onBannerAdLoadFailed(error)
            } else {
                layout.addView(TextView(layout.context).apply {
                    text = placement
                    setBackgroundColor(Color.LTGRAY)
                    setOnClickListener { layout.listener?.onBannerAdClicked() }
                })
                listener.onBannerAdLoaded()
            }
        }
    }
}
