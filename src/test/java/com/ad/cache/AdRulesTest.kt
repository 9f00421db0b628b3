package com.ad.cache

import android.app.Activity
import android.os.Looper
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.adapter.AdAdapterFactory
import com.ad.config.model.type.AdTypes
import com.adcolony.sdk.AdColonyInterstitial
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.NativeAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.sdk.controller.InterstitialActivity
import com.pribelio.prefs.AppTimeUtils
import com.statagent.core.event.StatEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = AdCacheManager.getInstance()

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * idleFor moves the looper's clock on and runs every task due within that span.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun load(unit: String) {
        cache.loadAdRequest(app, cache.newRequest(unit))
        idle()
    }

    @After fun tearDown() {
        cache.clearAll()
        // Injected load errors are reset so later tests load normally.
        AudienceNetworkAds.loadError = null
        IronSource.loadError = null
    }

    @Test fun aSceneShowsOnceInThreeMinutesAndAnyAdOnceAMinuteThenItsContinuationRunsOnce() {
        remoteConfig("", "scene_unit" to "ironsource")
        val activity = activity()
        val now = System.currentTimeMillis()
        // 120 s ago is inside the scene's 180 s gap, so no unit is given.
        AppTimeUtils.saveLastShowTime("scene_a", now - 120_000L)
        assertEquals("", AdLoader().loadAd("scene_a", "scene_unit"))
        // 181 s ago is just past the 180 s gap.
        AppTimeUtils.saveLastShowTime("scene_a", now - 181_000L)
        // a premium user gets no ads
        AppTimeUtils.saveVip(1, now)
        assertEquals("", AdLoader().loadAd("scene_a", "scene_unit"))
        // Level 0 with time -1 ends premium again.
        AppTimeUtils.saveVip(0, -1L)
        val loader = AdLoader()
        // The unit id comes back once the scene may show an ad.
        assertEquals("scene_unit", loader.loadAd("scene_a", "scene_unit"))
        idle()
        var ran = 0
        assertTrue(loader.showCachedAd(activity, Runnable { ran++ }))
        val screen = Robolectric.buildActivity(InterstitialActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Another scene gets nothing within a minute of the last ad.
        assertEquals("", AdLoader().loadAd("scene_b", "scene_unit"))
        // with no close, the continuation runs a minute later, and the close then runs nothing
        idle(Duration.ofSeconds(61))
        assertEquals(1, ran)
        screen.get().finish()
        screen.destroy()
        assertEquals(1, ran)
    }

    @Test fun typeCodesAreNetworkTimesTenPlusFormat() {
        activity()
        // Facebook has formats 10, 12 and 13, AdColony 71 and IronSource 100 and 101. No adapter
        // exists for 11.
        for (code in listOf(10, 12, 13, 61, 71, 100, 101)) assertEquals(code, AdAdapterFactory.create(app, code)!!.getTypeCode())
        assertNull(AdAdapterFactory.create(app, 11))
        // AdColony sets bit 7 and IronSource bit 10. An unknown name adds no bit.
        assertEquals((1 shl 7) or (1 shl 10), AdTypes.fromNames(listOf("AdColony", "ironsource", "other")))
        cache.putAd("k", AdAdapterFactory.create(app, 71))
        assertEquals(71, AdCacheManager.getAdType("k"))
        // A NativeAd object maps to 12 by its class alone.
        assertEquals(12, AdCacheManager.getAdType(NativeAd(app, "p")))
        // An unknown key gives 0.
        assertEquals(0, AdCacheManager.getAdType("missing"))
        // A null part is written as "null", and the parts are joined by underscores.
        assertEquals("3_null_x_y", AdCacheManager.buildKey(3, null, "x", "y"))
    }

    @Test fun aLoadedAdExpiresAfterAnHourAndLowMemoryFreesTheCache() {
        remoteConfig("", "exp_unit" to "adcolony")
        activity()
        load("exp_unit")
        val first = cache.getAdTyped("exp_unit")!!.getAdObject() as AdColonyInterstitial
        assertTrue(cache.isLoaded("exp_unit"))
        // 61 minutes is past the one-hour expiry, and the expired ad is destroyed as well as
        // dropped.
        idle(Duration.ofMinutes(61))
        assertFalse(cache.isLoaded("exp_unit"))
        assertNull(cache.getAd("exp_unit"))
        assertTrue(first.isDestroyed)
        load("exp_unit")
        val second = cache.getAdTyped("exp_unit")!!.getAdObject() as AdColonyInterstitial
        // Low memory on the application frees every cached ad.
        app.onLowMemory()
        assertNull(cache.getAd("exp_unit"))
        assertTrue(second.isDestroyed)
    }

    @Test fun aFailedNetworkHandsOverToTheNextAndTheLastFailureIsReported() {
        remoteConfig("", "fail_unit" to "facebook,ironsource")
        activity()
        // Both networks are set to fail: Facebook with "No fill" and IronSource with no message.
        AudienceNetworkAds.loadError = AdError(1001, "No fill")
        IronSource.loadError = IronSourceError(1, null)
        val failures = ArrayList<String>()
        fun load(unit: String) = com.pribelio.function.ad.AdLoader.create(unit, "u", 0).apply {
            setListener(object : com.pribelio.function.ad.AdLoader.AdListener2() {
                override fun onFailed(errorMsg: String) {
                    failures.add(errorMsg)
                }
            })
        }.load(cache.newRequest(unit))
        load("fail_unit")
        idle()
        // Facebook's "No fill" passes to IronSource, whose error without a message reads "unknown"
        assertEquals(listOf("unknown"), failures)
        // The failure event keys its attribute by unit id.
        assertEquals("unknown", StatEvent.sent.last { it.name == "dealwith_fail" }.attributes["fail_unit"])
        assertNull(cache.getAd("fail_unit"))
        // a unit without rules is off
        load("other_unit")
        assertEquals("ad slot is off", failures.last())
    }

    @Test fun aUnitShowsAsOftenADayAsItsRuleCounts() {
        // The rule is written straight to the config file and allows 2 shows a day.
        File(app.filesDir, "remote_config.json").writeText("""{"cap_unit":[{"switch":1,"atype2":"ironsource","count":2}]}""")
        val activity = activity()
        val failures = ArrayList<String>()
        fun showOnce() {
            val request = cache.newRequest("cap_unit")
            request.setListener(object : com.ad.config.cache.AdLoadListener {
                override fun onFailed(error: String) {
                    failures.add(error)
                }
            })
            cache.loadAdRequest(app, request)
            idle()
            // No ad means the load was refused, so the failure is recorded and nothing is shown.
            val ad = cache.getAd("cap_unit") ?: return
            assertTrue(com.ad.config.cache.AdValidator.Builder().validate(activity, ad))
            idle()
            // Finishing the ad's screen completes one show.
            Robolectric.buildActivity(InterstitialActivity::class.java, shadowOf(app).nextStartedActivity).setup().get().finish()
            // Releasing the ad lets the next call load afresh.
            cache.releaseAd("cap_unit", false)
        }
        showOnce()
        showOnce()
        assertTrue(failures.isEmpty())
        showOnce()
        // Only the third request is refused, with "ad slot capped".
        assertEquals(listOf("ad slot capped"), failures)
    }
}
