/*
 * Checks which ad classes AdFactory and InfeedAdFactory build for each ad type string. Without the
 * WebView system feature, AdFactory returns null even for a supported type. With the feature set,
 * html, mraidTag and jsTag give MraidHtmlAd, videoVast gives VastVideoAd, and banner gives null.
 * One empty JSONObject is passed for both JSON arguments.
 */
package io.display.sdk.ads

import android.content.pm.PackageManager
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdFactoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun eachGenerationMakesTheAdsOfItsTypesAndNoneWithoutWebViews() {
        val json = JSONObject()
        assertNull(AdFactory.createAd("jsTag", "<html/>", json, json))
        // From here on the device reports WebView support.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        for (type in listOf("html", "mraidTag", "jsTag")) assertTrue(AdFactory.createAd(type, "<html/>", json, json) is AdFactory.MraidHtmlAd)
        assertTrue(AdFactory.createAd("videoVast", "<vast/>", json, json) is AdFactory.VastVideoAd)
        assertNull(AdFactory.createAd("banner", "<html/>", json, json))
        // InfeedAdFactory builds the VAST video ad but returns null for html.
        assertTrue(InfeedAdFactory.createAd("videoVast", "p", json, json) is InfeedAdFactory.VastVideoAd)
        assertNull(InfeedAdFactory.createAd("html", "p", json, json))
    }
}
