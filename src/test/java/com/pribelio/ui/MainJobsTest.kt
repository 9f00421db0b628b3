/*
 * Drives MainActivity and the screens it opens under Robolectric. Most tests build Main, click one
 * of its icons, then build the next activity from the Intent Robolectric recorded, so the second
 * screen runs against the same application state. Settings, billing, the storage permission flow
 * and the guide panel are checked through their visible views and the singletons they write, such
 * as AppConstants, NoticeSettings, OnlineDataManager and GuideTutorials. Tests that need fetched
 * data serve a temporary folder through LocalServer and poll with await until the background load
 * lands.
 */
package com.pribelio.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView
import com.android.vending.billing.BillingStore
import com.pribelio.AppStart
import com.pribelio.LocalServer
import com.pribelio.R
import com.pribelio.await
import com.pribelio.function.AppConstants
import com.pribelio.function.guide.GuideTutorials
import com.pribelio.function.online.OnlineDataManager
import com.selnedor.settings.NoticeSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards, so saved folders and served
     * files never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test so that ownership set by one test, such as the monthly subscription
     * below, cannot change what the billing screen shows in the next.
     */
    @After fun unpaid() = BillingStore.setOwnedForTest()

    /**
     * setup() takes the activity through create, start and resume and makes it visible; each call
     * builds a new MainActivity instance.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun settingsKeepTheSaveFolderAndTheNoticeSwitch() {
        main().findViewById<View>(R.id.iv_setting).performClick()
        // nextStartedActivity removes the Intent that the settings click recorded; building
        // SettingsActivity from it hands over that Intent's extras.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val folder = tmp.newFolder("videos").path
        settings.findViewById<View>(R.id.ll_save_dir).performClick()
        // The latest dialog is the folder dialog opened by the click above; the cast fails the
        // test if a different kind of dialog appeared.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's field is found by walking its view tree with findEdit rather than by an id.
        findEdit(dialog.window!!.decorView)!!.setText(folder)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work that the positive button posted, so the saved folder is in
        // place before the assertions read it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(folder, AppConstants.getInstance().saveDir)
        assertEquals(folder, settings.findViewById<TextView>(R.id.tv_save_dir).text.toString())
        val notice = settings.findViewById<Switch>(R.id.sw_notice)
        // On a fresh install the notice switch starts unchecked, so one click must turn the
        // setting on.
        assertFalse(notice.isChecked)
        notice.performClick()
        assertTrue(NoticeSettings.INSTANCE.enabled)
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree holds none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test fun aPurchaseEndsUnpaidAndClosingTellsMain() {
        val main = main()
        main.findViewById<View>(R.id.iv_billing).performClick()
        val billing = Robolectric.buildActivity(BillingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(View.GONE, billing.findViewById<View>(R.id.tv_premium_on).visibility)
        billing.findViewById<View>(R.id.btn_yearly).performClick()
        // No product is owned, so the yearly purchase fails, shows this exact toast and leaves the
        // billing screen open.
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(billing.isFinishing)
        // closing tells Main, which asks for storage again while it cannot read it
        val asked = shadowOf(main).lastRequestedPermission
        // Removing the external storage directory makes storage unreadable, which is the condition
        // under which Main asks for it again.
        android.os.Environment.getExternalStorageDirectory().deleteRecursively()
        billing.findViewById<View>(R.id.iv_close).performClick()
        assertTrue(billing.isFinishing)
        // A different request object proves that Main made a new permission request after the
        // billing screen closed.
        assertTrue(asked !== shadowOf(main).lastRequestedPermission)
    }

    @Test fun theSplashsPremiumScreenOpensMainWhenItCloses() {
        // With a monthly subscription owned, the billing screen should show its premium-on label.
        BillingStore.setOwnedForTest("premium_monthly")
        // The "splash" source and MainActivity as the next screen are recorded in the Intent,
        // which is only queued and not run.
        BillingActivity.start(app, "splash", MainActivity::class.java)
        val billing = Robolectric.buildActivity(BillingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, billing.findViewById<View>(R.id.tv_premium_on).visibility)
        billing.findViewById<View>(R.id.iv_close).performClick()
        // Closing must start MainActivity rather than merely finish the billing screen.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun storageIsAskedForAndAGrantFetchesTheCatalogue() {
        val root = tmp.newFolder("server")
        // The config names one child list at t.json, and that list holds a single tutorial titled
        // Words.
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"tutorial","url":"t.json"}]}""")
        File(root, "t.json").writeText("""[{"effectId":"205","title":"Words"}]""")
        // The outer use closes whatever LocalServer's use() returns when the block exits, even if
        // an assertion throws.
        LocalServer(root).use().use {
            val main = main()
            val request = shadowOf(main).lastRequestedPermission
            // Main asks for storage as soon as it starts, using request code 2, and the same code
            // is passed back below.
            assertEquals(2, request.requestCode)
            // The grant is made in the shadow first, so permission checks made after the callback
            // see it as held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // 0 is PackageManager.PERMISSION_GRANTED.
            main.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(0))
            // Polls until the catalogue fetched after the grant has filled the tutorial list from
            // t.json.
            await { OnlineDataManager.getInstance().localTutorialList.firstOrNull()?.title == "Words" }
        }
    }

    @Test fun afterADenialTheRationaleShowsAndItsOkAsksAgain() {
        // With the rationale flag set, Main shows an explanation dialog instead of requesting, so
        // no request is recorded at start.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        val main = main()
        assertEquals(null, shadowOf(main).lastRequestedPermission)
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.tips_ration_storate), shadowOf(rationale).message.toString())
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Pressing OK on the rationale leads to the usual request with code 2.
        assertEquals(2, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test fun aPermanentDenialOpensTheAppSettings() {
        val main = main()
        val request = shadowOf(main).lastRequestedPermission
        // -1 is PERMISSION_DENIED. Because the rationale flag is left at its default of false,
        // Main offers a dialog whose positive button opens the app's settings page.
        main.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(-1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        // The settings Intent points at this app through a package: URI.
        assertEquals("package:com.pribelio", next.dataString)
    }

    /**
     * A RecyclerView creates its rows only after measure and layout; a fixed 360×640 size makes
     * row 0 exist for getChildAt(0).
     */
    private fun layout(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 360, 640)
    }

    @Test fun theGuideDownloadsATutorialsVideoPlaysItAndStopsOnCloseOrBack() {
        AppStart.installProviders()
        val root = tmp.newFolder("guides")
        File(root, "config.json").writeText("""{"time":60,"child":[{"packageName":"tutorial","url":"t.json"}]}""")
        File(root, "t.json").writeText("""[{"effectId":"201","downloadUrl":"{server}/trim.mp4","width":320,"height":240}]""")
        // 50,000 bytes of a repeating 0 to 255 pattern, with toByte wrapping, so the downloaded
        // length can be checked exactly.
        File(root, "trim.mp4").writeBytes(ByteArray(50_000) { it.toByte() })
        LocalServer(root).use().use {
            GuideTutorials.register()
            OnlineDataManager.getInstance().refresh()
            // Main is built only after the refreshed catalogue has given the first guide a
            // non-empty downloadUrl, so the panel lists that guide.
            await { GuideTutorials.getGuideList().firstOrNull()?.downloadUrl?.isNotEmpty() == true }
            val main = main()
            main.findViewById<View>(R.id.iv_explain).performClick()
            val panel = main.findViewById<View>(R.id.guide_panel)
            val list = panel.findViewById<android.support.v7.widget.RecyclerView>(R.id.recycler_video_view)
            layout(list)
            val tutorial = GuideTutorials.getGuideList()[0]
            val video = list.getChildAt(0).findViewById<VideoView>(R.id.guide_video_view)
            // The video path is set once the download finishes, which happens off the test thread,
            // so the test waits for it.
            await { shadowOf(video).videoPath != null }
            // The whole file arrived, and the player plays the local copy rather than the URL.
            assertEquals(50_000L, File(tutorial.filePath).length())
            assertEquals(tutorial.filePath, shadowOf(video).videoPath)
            assertTrue(video.isPlaying)
            // Closing the panel must hide it and stop playback.
            panel.findViewById<View>(R.id.close).performClick()
            assertEquals(View.GONE, panel.visibility)
            assertFalse(video.isPlaying)
            main.findViewById<View>(R.id.iv_explain).performClick()
            // Reopening lays the list out again, so row 0 may be a rebuilt view, and that view
            // plays again.
            layout(list)
            val again = list.getChildAt(0).findViewById<VideoView>(R.id.guide_video_view)
            assertTrue(again.isPlaying)
            // Back while the panel is open behaves like its close button: the panel is hidden and
            // the video stops.
            main.onBackPressed()
            assertEquals(View.GONE, panel.visibility)
            assertFalse(again.isPlaying)
        }
    }
}
