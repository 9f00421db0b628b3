package com.ad.config.manager

import android.content.Context
import android.os.SystemClock
import com.ad.config.ConfigProvider
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.AdRequest
import com.ad.config.cache.AdValidator
import com.pribelio.function.ad.AdLoader

/**
 * The gate of the app's interstitials: the remote switches ("ad_auto_refresh", "ad_free_packages"
 * of the string config), and the ads shown in the current session, which ends after 30 minutes
 * without an ad.
 */
open class AdManager {

    /** Options of a load, none so far. */
    class Config

    class State(val isAutoRefresh: Boolean)

    companion object {
        private const val SESSION_MILLIS = 30 * 60_000L
        private var shownCount = 0
        private var lastShownTime = 0L

        var adState: State? = null
            private set

        fun refresh() {
            // Only an explicit "0" turns refresh off; a missing value keeps it on.
            adState = State(ConfigProvider.getConfigValue("ad_auto_refresh") != "0")
        }

        /** Whether the package is on the remote list of packages that show no ads. */
        fun isPackageAllowed(packageName: String): Boolean =
            ConfigProvider.getConfigValue("ad_free_packages")?.split(",")?.map { it.trim() }?.contains(packageName) == true

        fun resetSession() {
            // A session with no ad yet (lastShownTime 0) is left alone. Example: with the last ad
            // at 1 000 s, the count resets once the clock passes 2 800 s.
            if (lastShownTime != 0L && SystemClock.elapsedRealtime() - lastShownTime > SESSION_MILLIS) {
                shownCount = 0
            }
        }

        fun getShownCount(): Int = shownCount

        /** Loads an interstitial of the unit and shows it once loaded. */
        fun load(context: Context, adUnit: String, config: Config?) {
            // The unit id serves as both the loader id and the unit, asked for in full screen.
            val loader = AdLoader.create(adUnit, adUnit, AdRequest.FORMAT_FULLSCREEN)
            loader.setListener(object : AdLoader.AdListener2() {
                override fun onLoaded(adId: String) {
                    // An ad that left the cache before it loaded is not shown.
                    val ad = AdCacheManager.getInstance().getAd(adId) ?: return
                    AdValidator.Builder().validate(context, ad)
                }
            })
            loader.load(AdCacheManager.getInstance().newRequest(adUnit))
        }

        /**
         * Also starts the session clock again for resetSession.
         */
        fun markShown() {
            shownCount++
            lastShownTime = SystemClock.elapsedRealtime()
        }
    }
}
