/*
 * Requests an ad for a scene through AdCacheManager, subject to an enabled flag and two cooldowns,
 * and runs a caller's callback once that ad has been shown and closed. loadAd builds an AdRequest
 * whose listener logs scene-prefixed analytics events and saves show times, then stores the
 * returned cache key in adKey. showCachedAd looks that key up and validates the ad, and it keeps
 * the runnable for onClosed or a delayed task to run. Because showCachedAd and clearCache work on
 * adKey, loadAd must run before them.
 */
package com.ad.cache

import android.content.Context
import com.ad.config.analytics.AnalyticsLogger
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.AdLoadListener
import com.ad.config.cache.AdRequest
import com.ad.config.cache.AdValidator
import com.ad.config.cache.model.AdInstance
import com.android.absbase.AppContext
import com.android.absbase.utils.TaskExecutor
import com.pribelio.prefs.AppTimeUtils
import java.util.concurrent.atomic.AtomicLong

class AdLoader {
    /**
     * The cache key from the last successful loadAd. It is read by showCachedAd, clearCache and
     * the onClosed release.
     */
    private var adKey: String = ""
    /**
     * Replaced on each showCachedAd call while ads are enabled, even when no ad is found for
     * adKey.
     */
    private var pendingCallback: Runnable? = null
    private var lastRequestTime: Long = 0
    private var lastShowTime: Long = 0

    companion object {
        /**
         * Shared by all AdLoader instances, so the one-minute gap holds across scenes. It is
         * seeded from the stored value when the class is loaded.
         */
        private val globalLastShow = AtomicLong(AppTimeUtils.getGlobalShowTime())
    }

    fun loadAd(sceneName: String, unitID: String): String {
        if (!AppTimeUtils.isAdEnabled()) {
            return ""
        }
        lastShowTime = AppTimeUtils.getLastShowTime(sceneName)
        // Example: if this scene last showed at t=0 and any ad last showed at t=0, a call at
        // t=120000 is rejected (120000 < 180000). A call at t=200000 passes both checks.
        val currentTime = System.currentTimeMillis()
        // Skip when this scene showed an ad in the last 3 minutes or any ad showed in the last minute
        if (currentTime - lastShowTime < 180000L || currentTime - globalLastShow.get() < 60000L) {
            // An early return leaves adKey unchanged, so showCachedAd and clearCache still act on
            // the key from the previous load.
            return ""
        }
        val context = AppContext.context
        val request = AdRequest(unitID)
        request.setSceneName(sceneName).setContext(context).setRequestTime(lastRequestTime)
        // Each event name is the scene name plus a suffix; for example, scene "home" logs
        // "home_request".
        request.setListener(object : AdLoadListener {
            override fun onRequest() {
                AnalyticsLogger.log("${sceneName}_request", "unitid", unitID)
            }

            override fun onClosed(ad: AdInstance) {
                // A shown ad is used up: it is released, so the next show finds none.
                AdCacheManager.getInstance().releaseAd(adKey, false)
                pendingCallback?.run()
                pendingCallback = null
            }

            override fun onFailed(err: String) {
                AnalyticsLogger.log("${sceneName}_falid", "unitid", unitID, "reqerror", err)
            }

            override fun onLoaded(ad: AdInstance) {
                request.release()
                AnalyticsLogger.log("${sceneName}_fill", "unitid", unitID)
            }

            override fun onClicked(ad: AdInstance) {
                request.release()
                AnalyticsLogger.log("${sceneName}_click", "unitid", unitID)
            }

            override fun onShown(ad: AdInstance) {
                AnalyticsLogger.log("${sceneName}_show", "unitid", unitID)
                val now = System.currentTimeMillis()
                lastShowTime = now
                globalLastShow.set(now)
                // Both the persisted and in-memory times are updated, so the cooldowns also hold
                // for later loaders and after the companion is reseeded.
                AppTimeUtils.saveGlobalShowTime(now)
                AppTimeUtils.saveLastShowTime(sceneName, now)
            }
        })
        // A null key from the manager becomes "", the same value a skipped call returns.
        adKey = AdCacheManager.getInstance().loadAdRequest(context, request) ?: ""
        return adKey
    }

    fun showCachedAd(context: Context, runnable: Runnable?): Boolean {
        var result = false
        // When ads are disabled the runnable is neither stored nor run, and false is returned.
        if (AppTimeUtils.isAdEnabled()) {
            pendingCallback = runnable
            val adObj = AdCacheManager.getInstance().getAd(adKey)
            if (adObj != null) {
                // A missing ad leaves the result false; otherwise the non-strict validate decides
                // it.
                result = AdValidator.Builder().setStrict(false).validate(context, adObj)
            }
        }
        if (result) {
            // If the ad's close never arrives, the runnable still runs after 60000 ms; whichever path
            // runs first clears it.
            TaskExecutor.runDelayed(Runnable {
                pendingCallback?.run()
                pendingCallback = null
            }, 60000, 1)
        }
        return result
    }

    fun clearCache() {
        AdCacheManager.getInstance().releaseAd(adKey)
    }
}
