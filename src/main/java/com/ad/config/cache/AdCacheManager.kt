/*
 * Keeps one shared, process-wide store of ad objects and load requests, and frees each ad when it
 * leaves the store. Entries can be adapters, Wrapper holders, network views or native ads, and may
 * have been loaded by any of several ad networks. A load request is stored in the same map as the
 * ads, under requestKey(unitId), so ad ids and request keys must not collide. Every path that
 * replaces or drops an ad passes it to destroyAd, which unwraps a Wrapper and calls the matching
 * teardown for its type. The companion object can recognise and close full-screen ad activities,
 * map an instance or id to a type code, and build the composite keys that ImpressionRecorder uses.
 */
package com.ad.config.cache

import android.app.Activity
import android.content.Context
import com.ad.config.AdSdkSettings
import com.ad.config.cache.adapter.AdAdapter
import com.ad.config.cache.adapter.admob.AdMobHelper
import com.ad.config.cache.adapter.applovin.AppLovinHelper
import com.ad.config.mediation.adapter.displayio.DisplayManager
import com.ad.config.cache.adapter.facebook.FacebookHelper
import com.ad.config.core.adapter.ironsource.IronSourceHelper
import com.ad.config.cache.adapter.mopub.MoPubHelper
import com.ad.config.cache.adapter.mopub.custom.CustomAd
import com.ad.config.core.adapter.network.AdColonyHelper
import com.ad.config.cache.adapter.tapjoy.TapjoyHelper
import com.ad.config.cache.adapter.unity.UnityHelper
import com.ad.config.cache.adapter.vungle.VungleHelper
import com.android.absbase.ui.activity.SuggestActivity
import com.android.absbase.utils.DebugUtils
import com.applovin.adview.AppLovinInterstitialActivity
import com.facebook.ads.AdView
import com.facebook.ads.NativeAd
import com.mopub.mobileads.MoPubView

class AdCacheManager private constructor() {
    /**
     * Backed by a ConcurrentHashMap, so a single get, put or remove is atomic, but a pair such as
     * remove-then-put in putAd is not.
     */
    private val cache = ObjectCache()

    /**
     * 判断是否加载好
     *
     * @param adId 广告id
     * @return true加载完成
     */
    fun isLoaded(adId: String?): Boolean {
        // A null or empty id is never loaded.
        if (adId.isNullOrEmpty()) return false
        if (cache.contains(adId)) {
            var ad = cache[adId]
            // A Wrapper counts as loaded only through its inner value, so a Wrapper holding null
            // returns false and stays in the cache.
            if (ad is Wrapper) {
                ad = ad.value
            }
            if (ad == null)
                return false
            // Reading has a side effect: an adapter that is no longer valid is evicted and
            // destroyed here, so a later getAd for this id returns null. Any other non-null object
            // counts as loaded.
            if (ad is AdAdapter && !ad.isValid) {
                cache.remove(adId)
                destroyAd(ad)
                return false
            }
            return true
        }
        return false
    }

    fun hasInvalidAd(adId: String?): Boolean {
        val obj = getAd(adId)
        // True only when an entry exists but fails isValidAd, for example an expired adapter or a
        // Wrapper holding null. A missing entry gives false.
        return obj != null && !isValidAd(obj)
    }

    fun isValidAd(obj: Any?): Boolean {
        var obj = obj
        if (obj is Wrapper) {
            obj = obj.value
        }
        if (obj == null) return false
        // Only adapters report their own validity. Any other non-null object, such as a raw
        // NativeAd, is treated as valid.
        if (obj is AdAdapter) return obj.isValid
        return true
    }

    fun loadAdRequest(context: Context?, request: AdRequest?): String? {
        if (request == null) {
            // Returns "" rather than null for a missing request. If the unit id itself is null or
            // empty, that value is returned and nothing is stored.
            return ""
        }
        request!!.attach(context)
        val unitId = request!!.getUnitId()
        if (!unitId.isNullOrEmpty()) {
            val key = requestKey(unitId)
            // The previous request for this unit is removed and its listener is cleared first.
            // Because of that, putAd finds no existing entry and does not pass the old request to
            // destroyAd.
            clearRequest(key)
            putAd(key, request)
        }
        return unitId
    }

    fun releaseAd(adId: String?, checkShow: Boolean = true) {
        if (adId.isNullOrEmpty()) return
        var releaseAd = true
        if (checkShow) {
            val obj = cache[adId]
            // With checkShow set, an adapter that is valid and not showing is kept for reuse. A
            // showing or invalid adapter, a Wrapper, any other type, or a missing entry is removed
            // and destroyed.
            if (obj is AdAdapter && !obj.isShowing && obj.isValid) {
                releaseAd = false
            }
        }
        if (releaseAd) {
            val ad = cache.remove(adId)
            destroyAd(ad)
        }
        // The pending request for this id is cleared even when the ad itself was kept.
        clearRequest(requestKey(adId))
    }

    private fun clearRequest(requestId: String?) {
        if (!requestId.isNullOrEmpty()) {
            val removeValue = cache.remove(requestId)
            if (removeValue is AdRequest) {
                removeValue.setListener(null)
            }
        }
    }

    /**
     * For example, unitId "abc" gives "request_abc".
     */
    private fun requestKey(unitId: String): String {
        return "request_$unitId"
    }

    fun clearAll() {
        // drainAll empties the map before any teardown runs, so destroyAd never sees a
        // half-cleared cache. Request entries are passed to destroyAd too.
        val ads = cache.drainAll()
        for (ad in ads) {
            destroyAd(ad)
        }
    }

    fun destroyAd(ad: Any?) {
        if (ad == null) {
            return
        }
        var needDestroy = ad
        // The holder is released before its inner value is torn down. Types not listed below are
        // left as they are.
        if (ad is Wrapper) {
            needDestroy = ad.value
            ad.release()
        }

        if (needDestroy is AdAdapter) {
            // The adapter is detached before it is disposed.
            needDestroy.detach()
            needDestroy.dispose()
        } else if (needDestroy is NativeAd) {
            needDestroy.unregisterView()
            needDestroy.destroy()
        } else if (needDestroy is AdView) {
            needDestroy.destroy()
        } else if (needDestroy is MoPubView) {
            needDestroy.destroy()
        } else if (needDestroy is CustomAd) {
            needDestroy.destroy()
        }
    }

    fun newRequest(unitId: String): AdRequest {
        return AdRequest(unitId)
    }

    fun putAd(adId: String?, ad: Any?) {
        if (adId.isNullOrEmpty()) return
        if (ad == null) return

        val existAd = cache.remove(adId)
        // 销毁旧的
        if (existAd != null && existAd !== ad) {
            destroyAd(existAd)
        }

        cache.put(adId, ad)
    }

    fun getAd(adId: String?): Any? {
        if (adId.isNullOrEmpty()) return null
        return cache[adId]
    }

    fun getAdTyped(adId: String?): AdAdapter? {
        if (adId.isNullOrEmpty()) return null
        val obj = cache[adId]
        if (obj != null) {
            if (obj is AdAdapter) {
                return obj
            } else {
                // A non-adapter entry, including a Wrapper, throws in debug builds or when
                // AdSdkSettings is enabled. Otherwise it yields null.
                if (DebugUtils.isDebug() || AdSdkSettings.isEnabled()) throw RuntimeException(
                    "Type error:" + obj.javaClass.getName()
                )
            }
        }
        return null
    }

    fun isTypeFour(adId: String?): Boolean {
        if (adId.isNullOrEmpty()) return false
        val adAdapter = getAdTyped(adId)
        // Because this goes through getAdTyped, a non-adapter entry can throw here as well.
        return adAdapter != null && adAdapter.getFormat() == 4
    }

    fun isRequestReady(requestId: String?): Boolean {
        if (requestId.isNullOrEmpty()) return false
        // Takes the unit id, not the stored key; the "request_" prefix is added here.
        val obj = getAd(requestKey(requestId))
        if (obj is AdRequest) {
            return obj.isReady()
        }
        return false
    }

    companion object {
        /**
         * Created eagerly when the companion is initialised.
         */
        private val INSTANCE: AdCacheManager = AdCacheManager()

        @JvmStatic
        fun getInstance(): AdCacheManager {
            return INSTANCE
        }

        fun isSpecialActivity(activity: Activity): Boolean {
            // Checks SuggestActivity first, then asks each network helper in turn; the first match
            // short-circuits the rest.
            return activity is SuggestActivity
                    || AppLovinHelper.isAppLovinActivity(activity)
                    || FacebookHelper.isFacebookActivity(activity)
                    || MoPubHelper.isMoPubActivity(activity)
                    || AdMobHelper.isAdMobActivity(activity)
                    || UnityHelper.isUnityActivity(activity)
                    || AdColonyHelper.isAdColonyActivity(activity)
                    || DisplayManager.isDioActivity(activity)
                    || IronSourceHelper.isIronSourceActivity(activity)
                    || TapjoyHelper.isTapjoyActivity(activity)
                    || VungleHelper.isVungleActivity(activity)
        }

        fun closeActivity(activity: Activity?): Boolean {
            if (activity == null) return false
            var closed = false
            if (isSpecialActivity(activity)) {
                try {
                    // An activity that is already finishing is left alone and reported as not
                    // closed.
                    if (!activity.isFinishing) {
                        // The AppLovin interstitial is closed with dismiss; every other recognised
                        // activity is closed with finish.
                        if (activity is AppLovinInterstitialActivity) {
                            activity.dismiss()
                        } else {
                            activity.finish()
                        }
                        closed = true
                    }
                } catch (e: Exception) {
                    // Failures are swallowed, and printed only in debug builds or when
                    // AdSdkSettings is enabled.
                    if (DebugUtils.isDebug() || AdSdkSettings.isEnabled()) {
                        e.printStackTrace()
                    }
                }
            }
            return closed
        }

        @JvmStatic
        fun getAdType(adInstance: Any?): Int {
            var value: Any? = adInstance ?: return 0
            var adInstanceInside = value
            // A String argument is treated as a cache id and replaced by the stored entry.
            if (adInstanceInside is String) {
                adInstanceInside = getInstance().cache[adInstanceInside]
            }
            value = adInstanceInside
            if (adInstanceInside is AdAdapter) {
                return adInstanceInside.getTypeCode()
            } else if (adInstanceInside is Wrapper) {
                // A Wrapper is unwrapped once. Its inner value is then mapped: an adapter gives
                // its own type code, a NativeAd gives 12, and anything else, including null, gives
                // 0.
                value = adInstanceInside.value
            }
            if (value == null) return 0
            if (value is AdAdapter) {
                return (value as AdAdapter).getTypeCode()
            } else if (value is NativeAd) {
                return 12
            }
            return 0
        }

        fun buildKey(type: Int?, psid: String?, aid: String?, suf: String?): String {
            // Null parts are written as "null". For example, buildKey(3, "p", null, "x") gives
            // "3_p_null_x".
            return "$type" + "_" + psid + "_" + aid + "_" + suf
        }
        
    }
}
