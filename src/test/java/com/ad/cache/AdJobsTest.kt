package com.ad.cache

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ad.config.cache.AdCacheManager
import com.adcolony.sdk.AdColonyInterstitialActivity
import com.pribelio.R
import com.pribelio.await
import com.pribelio.prefs.AppTimeUtils
import com.pribelio.ui.MainActivity
import com.pribelio.ui.ShareActivity
import com.pribelio.ui.VideoEditorActivity
import com.ironsource.sdk.controller.InterstitialActivity
import com.statagent.core.event.StatEvent
import org.junit.After
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ad.config.cache.AdValidator
import com.amazon.device.ads.AmazonModelessInterstitialAdActivity
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Native graphics make the bitmap compress to a real PNG. The qualifiers fix a 360x640 dp mdpi
 * screen, where px equal dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AdJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This runs what is due on the main looper now, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only the last event of that name is read. If there is none, last throws and the test fails.
     */
    private fun event(name: String) = StatEvent.sent.last { it.name == name }.attributes

    @Before fun setUp() {
        // StatEvent.sent is shared across tests, so it is cleared for event to see only this
        // test's events.
        StatEvent.sent.clear()
    }

    @After fun tearDown() {
        // Cached ads are cleared so the next test starts with none.
        AdCacheManager.getInstance().clearAll()
    }

    @Test fun theMainScreenShowsAnInterstitialOfItsUnitOnceVungleFails() {
        // The unit is named after the package, with Vungle first and AdColony second in its list.
        remoteConfig("", app.packageName to "vungle,adcolony")
        repeat(3) { AppTimeUtils.recordLaunch() }
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("check_rg_dkdkfs", true)).setup()
        idle()
        assertEquals(AdColonyInterstitialActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // 71 is AdColony's network code 7 times ten plus format 1.
        assertEquals("ads_71", event("${app.packageName}_fill")["adss"])
    }

    @Test fun theEditorsSaveShowsTheSceneAdThenTheShareScreen() {
        // with the editor's own gate closed, the save loads the "editor_save" scene's ad
        remoteConfig("\"ad_free_packages\":\"${app.packageName}\",\"editor_save_unit\":\"save_unit\"", "save_unit" to "ironsource")
        // The save folder is in a temporary folder, so nothing lands in DCIM.
        com.pribelio.utils.SaveDirSettings.path = tmp.newFolder("saved").path
        com.pribelio.function.export.ExportPipeline.init(app)
        // A red 64x48 PNG is the one picked item.
        val image = tmp.newFile("a.png").also { file ->
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The list is kept under "picked" for 60 000 ms, and the editor is started with that key.
        com.pribelio.function.TimedCache.put("picked", arrayListOf(com.pribelio.ui.bean.ThumbnailBean().apply { path = image.path }), 60_000)
        VideoEditorActivity.start(app, "picked", 0)
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The loop waits for the editor to hold the one picked item as its only bean.
        await { com.pribelio.function.editor.EditorController.instance.getActiveBeans().size == 1 }
        editor.findViewById<android.view.View>(R.id.save).performClick()
        shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        idle()
        assertEquals("save_unit", event("editor_save_request")["unitid"])
        // Export and ad load can take long, hence the longer wait.
        await(120) { shadowOf(app).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(InterstitialActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals("save_unit", event("editor_save_show")["unitid"])
        // closing the ad's screen lets the save go on to the share screen
        assertTrue(AdCacheManager.closeActivity(screen.get()))
        screen.destroy()
        assertEquals(ShareActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // the scene's next ad waits three minutes, so a second save goes on to the share screen at once
        assertEquals("", AdLoader().loadAd("editor_save", "save_unit"))
        editor.findViewById<android.view.View>(R.id.save).performClick()
        shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        // Without an ad, only the export stands before the share screen.
        await(30) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ShareActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun loadThroughTheAppsLoader(unit: String, networks: String, format: Int) {
        remoteConfig("", unit to networks)
        com.pribelio.function.ad.AdLoader.create(unit, "u", format).load(AdCacheManager.getInstance().newRequest(unit))
        idle()
    }

    @Test fun aNativeAdBindsIntoTheSlotsViewAndLeavesWithIt() {
        loadThroughTheAppsLoader("native_unit", "facebook", 2)
        // 12 is Facebook's network code 1 times ten plus format 2, the native format asked for
        // above.
        assertEquals("ads_12", event("native_unit_fill")["adss"])
        val slot = AdSlot()
        slot.setUnitId("native_unit")
        val view = slot.createAdView(R.layout.ad_native)
        assertEquals("native_unit", view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Open", view.findViewById<TextView>(R.id.call_to_action).text.toString())
        assertTrue(view.findViewById<ViewGroup>(R.id.cover_layout).getChildAt(0) is MediaView)
        assertTrue(view.findViewById<ViewGroup>(R.id.icon_layout).getChildAt(0) is AdIconView)
        assertTrue(view.findViewById<ViewGroup>(R.id.options_layout).getChildAt(0) is AdOptionsView)
        // registering the views logs the impression, and the call to action is the ad's click
        assertEquals("ads_12", event("native_unit_show")["adss"])
        view.findViewById<View>(R.id.call_to_action).performClick()
        assertEquals("ads_12", event("native_unit_click")["adss"])
        // Resetting hides the slot's view and drops the cached ad.
        slot.reset()
        assertEquals(View.GONE, view.visibility)
        assertFalse(AdCacheManager.getInstance().isLoaded("native_unit"))
    }

    @Test fun aBannerJoinsTheSlotsContainer() {
        Robolectric.buildActivity(android.app.Activity::class.java).setup()
        loadThroughTheAppsLoader("banner_unit", "ironsource", 0)
        val slot = AdSlot()
        slot.setUnitId("banner_unit")
        val view = slot.createAdView(R.layout.ad_native) as ViewGroup
        // single fails the test unless exactly one child is a banner layout.
        val banner = (0 until view.childCount).map { view.getChildAt(it) }.single { it is com.ironsource.mediationsdk.IronSourceBannerLayout }
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.layoutParams.width)
        assertEquals(View.GONE, view.findViewById<View>(R.id.native_layout).visibility)
    }

    @Test fun anAdWithAViewShowsOnTheModelessScreenUntilClosed() {
        remoteConfig("", "view_unit" to "facebook")
        var closed = false
        val request = AdCacheManager.getInstance().newRequest("view_unit").setAdType(0)
        request.setListener(object : com.ad.config.cache.AdLoadListener {
            override fun onClosed(ad: com.ad.config.cache.instance.AdInstance) { closed = true }
        })
        AdCacheManager.getInstance().loadAdRequest(app, request)
        idle()
        val banner = AdCacheManager.getInstance().getAdTyped("view_unit")!!.getAdView()
        assertTrue(AdValidator.Builder().validate(app, AdCacheManager.getInstance().getAd("view_unit")!!))
        // turned while it shows, the new screen takes the ad's view over
        val screen = Robolectric.buildActivity(AmazonModelessInterstitialAdActivity::class.java, shadowOf(app).nextStartedActivity).setup().recreate().get()
        assertEquals(banner, screen.findViewById<ViewGroup>(R.id.ad_container).getChildAt(0))
        screen.findViewById<View>(R.id.ad_close_button).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(closed)
        // Closing also releases the ad from the cache.
        assertFalse(AdCacheManager.getInstance().isLoaded("view_unit"))
    }

    @Test fun aDisplayIoInterstitialShowsOnItsScreenUntilClosed() {
        // The WebView feature is reported present for the display.io ad.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW, true)
        remoteConfig("", "dio_unit" to "displayio")
        var closed = 0
        val request = AdCacheManager.getInstance().newRequest("dio_unit")
        request.setListener(object : com.ad.config.cache.AdLoadListener {
            override fun onClosed(ad: com.ad.config.cache.instance.AdInstance) { closed++ }
        })
        AdCacheManager.getInstance().loadAdRequest(app, request)
        idle()
        assertTrue(AdValidator.Builder().validate(app, AdCacheManager.getInstance().getAd("dio_unit")!!))
        // A second idle lets the show start the ad's screen.
        idle()
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(io.display.sdk.DioTranslucentActivity::class.java.name, shown.component!!.className)
        assertEquals("renderAdComponents", shown.getStringExtra("cmd"))
        val screen = Robolectric.buildActivity(io.display.sdk.DioTranslucentActivity::class.java, shown).setup()
        idle()
        assertTrue(AdCacheManager.getInstance().getAdTyped("dio_unit")!!.isShowing)
        val layout = screen.get().window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Child 1 of the root layout is taken as the close control.
        layout.getChildAt(1).performClick()
        assertTrue(screen.get().isFinishing)
        screen.destroy()
        // The close is reported exactly once, with destroy adding no second one.
        assertEquals(1, closed)
    }

    @Test fun aDisplayIoInfeedVideoJoinsTheSlotsContainer() {
        // The unit is marked in-feed in the SDK before it is loaded.
        io.display.sdk.SdkCore.getInstance().setInfeed("feed_unit")
        loadThroughTheAppsLoader("feed_unit", "displayio", 0)
        // 80 is display.io's network code 8 times ten plus format 0.
        assertEquals("ads_80", event("feed_unit_fill")["adss"])
        val slot = AdSlot()
        slot.setUnitId("feed_unit")
        val view = slot.createAdView(R.layout.ad_native) as ViewGroup
        val feed = (0 until view.childCount).map { view.getChildAt(it) }.single { it is android.widget.RelativeLayout } as ViewGroup
        val video = feed.getChildAt(0)
        // At mdpi, 300 by 250 px is also 300 by 250 dp.
        assertEquals(300, video.layoutParams.width)
        assertEquals(250, video.layoutParams.height)
    }
}
