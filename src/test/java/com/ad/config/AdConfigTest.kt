/*
 * Checks the ad config layer through its public calls. The two remote parsers turn a JSON array
 * into typed config objects. ConfigProvider serves string values from the saved remote_config.json
 * after register. ImpressionRecorder counts shows per day in the SP_fnAR preferences, and
 * ObjectCache stores and drains values. Each test that reads remote_config.json first writes the
 * file in the app's files folder.
 */
package com.ad.config

import com.ad.config.cache.ImpressionRecorder
import com.ad.config.cache.ObjectCache
import com.ad.config.remote.parser.AdConfigParser
import com.ad.config.remote.parser.ReplaceSkuConfigParser
import com.android.absbase.AppContext
import com.pribelio.function.billing.BillingManager
import com.android.absbase.utils.SpHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdConfigTest {

    @Test fun adConfigReadsASlotRule() {
        // Interval 5 comes back as 300_000 ms (5 × 60_000), and the vid loses its outer spaces.
        // The two networks in atype2 each set one bit of adType, bits 1 and 10. The style value
        // 1,x,3 holds a non-number and still parses.
        val config = AdConfigParser().createConfig(JSONArray("""[{"switch":1,"interval":5,"count":3,"vid":" v1 ","crange":10,"style":"1,x,3","style2":"2","atype2":"facebook,ironsource"}]""")) as AdConfigParser.AdConfig
        assertTrue(config.isEnabled)
        assertEquals(300_000L, config.intervalMillis)
        // No delay key is given, so 48 hours is the delay the parser falls back to.
        assertEquals(48 * 60 * 60_000L, config.delayMillis)
        assertEquals(3, config.count)
        assertEquals("v1", config.getVidOrDefault("d"))
        assertEquals("2", config.style2Value)
        assertEquals((1 shl 1) or (1 shl 10), config.adType)
        // With crange 10, a value of 3 and a value of 50 resolve to different types, 5 and 2.
        // ctype reads 2 although the JSON sets no ctype key.
        assertEquals(5, config.resolveType(3))
        assertEquals(2, config.resolveType(50))
        assertEquals(2, config.ctype)
    }

    @Test fun adConfigDefaults() {
        // A blank vid and no switch key: the rule is off, and the caller's default id is used
        // instead of the blank one.
        val config = AdConfigParser().createConfig(JSONArray("""[{"vid":"  ","ctype":4}]""")) as AdConfigParser.AdConfig
        assertFalse(config.isEnabled)
        assertEquals("d", config.getVidOrDefault("d"))
        // 502, -1 and a count of 1 are what absent atype2, style2 and count give. Without crange,
        // resolveType returns the ctype given, 4.
        assertEquals(502, config.adType)
        assertEquals("-1", config.style2Value)
        assertEquals(4, config.resolveType(3))
        assertEquals(1, config.count)
    }

    @Test fun replaceSkuConfigReadsItsSkus() {
        // switch is absent yet this config is on, unlike AdConfig. The non-object entry x is
        // dropped from skus, and a sku's missing fields become empty strings.
        val config = ReplaceSkuConfigParser().createConfig(JSONArray("""[{"style":2,"skus":{"a":{"rsku":"b","title":"T","dprice":"1"},"x":5}}]""")) as ReplaceSkuConfigParser.ReplaceSkuConfig
        assertTrue(config.isEnabled)
        assertEquals(2, config.style)
        assertEquals(mapOf("a" to ReplaceSkuConfigParser.SkuConfig("b", "T", "", "", "", "1")), config.skus)
    }

    @Test fun aRemoteReplacementOfAProductCountsAsThatProductWhileItIsOn() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        val config = File(app.filesDir, "remote_config.json")
        // The store is told it owns promo_yearly, so premium_yearly can count as bought only
        // through the replacement rule in the file.
        com.android.vending.billing.BillingStore.setOwnedForTest("promo_yearly")
        try {
            config.writeText("""{"replace_sku":[{"skus":{"premium_yearly":{"rsku":"promo_yearly"}}}]}""")
            // queryPurchases is called after each rewrite of the file, so each result follows the
            // config written just before it.
            BillingManager.getInstance().queryPurchases()
            assertTrue(BillingManager.isPurchased())
            // switch 0 turns the replacement off, so owning promo_yearly no longer counts as
            // premium.
            config.writeText("""{"replace_sku":[{"switch":0,"skus":{"premium_yearly":{"rsku":"promo_yearly"}}}]}""")
            BillingManager.getInstance().queryPurchases()
            assertFalse(BillingManager.isPurchased())
        } finally {
            // Runs even when an assertion fails, setting the owned products again with none
            // passed.
            com.android.vending.billing.BillingStore.setOwnedForTest()
        }
    }

    @Test fun configProviderReadsTheSavedStringConfigOnceRegistered() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        // Nothing has been registered yet, so the lookup gives null.
        assertNull(ConfigProvider.getConfigValue("k"))
        // String values sit in the first object of the array under key 11, the same layout
        // remoteConfig in com.ad.cache writes.
        File(app.filesDir, "remote_config.json").writeText("""{"11":[{"k":"v"}]}""")
        ConfigProvider.register()
        assertEquals("v", ConfigProvider.getConfigValue("k"))
        assertNull(ConfigProvider.getConfigValue("missing"))
    }

    @Test fun impressionsCountPerDayAndRestartOnANewDay() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val recorder = ImpressionRecorder.getRecorder()
        recorder.recordShow(1, "a", "b", "c")
        recorder.recordShow(1, "a", "b", "c")
        assertEquals(2, recorder.getShowCount(1, "a", "b", "c"))
        // The count is kept in SP_fnAR under the four arguments joined by underscores plus _count.
        // The last show time sits beside it under _showtime.
        assertEquals(2, SpHelper.getInstance("SP_fnAR").getInt("1_a_b_c_count", 0))
        // a count left from yesterday starts again at the first show today
        val prefs = SpHelper.getInstance("SP_fnAR")
        // A show time one day (86_400_000 ms) back and a count of 5 stand for yesterday's tally.
        // The next show resets the count to 1, not 6.
        prefs.putLong("2_a_b_c_showtime", System.currentTimeMillis() - 86_400_000L)
        prefs.putInt("2_a_b_c_count", 5)
        recorder.recordShow(2, "a", "b", "c")
        assertEquals(1, recorder.getShowCount(2, "a", "b", "c"))
    }

    @Test fun objectCacheDrainsACopy() {
        val cache = ObjectCache()
        cache.put("a", 1)
        cache.put("b", 2)
        assertTrue("a" in cache)
        // remove returns the value it took out, and the key then reads as null.
        assertEquals(1, cache.remove("a"))
        assertNull(cache["a"])
        // drainAll hands back the remaining values as a collection of their own and empties the
        // cache. The drained list still holds 2 after b is gone.
        val drained = cache.drainAll()
        assertEquals(listOf<Any?>(2), drained.toList())
        assertFalse("b" in cache)
    }
}
