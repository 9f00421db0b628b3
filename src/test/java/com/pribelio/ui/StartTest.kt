/*
 * Covers the launch path. SplashActivity waits about two seconds on the main looper, then finishes
 * and starts either MainActivity or, for a user who owns premium on the first launch,
 * BillingActivity with Main named as its next screen. The tests advance Robolectric's paused main
 * looper by exact durations to pin that timing, then build the recorded Intent into the next
 * activity. Main's back handling is checked as a sequence: hide the guide panel, warn with a
 * toast, then finish.
 */
package com.pribelio.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.vending.billing.BillingStore
import com.pribelio.R
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.guide.GuideTutorials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets ownership after each test, so the yearly purchase below cannot affect later tests.
     */
    @After fun unpaid() = BillingStore.setOwnedForTest()

    /**
     * Returns the Intent the splash started, after checking that the splash finishes in the window
     * between the two waits.
     */
    private fun splashThenNext(): android.content.Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash is still open at 1900 ms but has finished by 2100 ms, so its delay falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(splash.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(splash.get().isFinishing)
        // This removes the Intent from the queue, so a second splash run reports its own launch.
        return shadowOf(app).nextStartedActivity
    }

    @Test fun startReachesMainWithItsTilesAndTheDeferredSetUp() {
        // a splash left before its two seconds opens nothing
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val next = splashThenNext()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The normal start marks its Intent with this extra set to true.
        assertTrue(next.getBooleanExtra("check_rg_dkdkfs", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Every tile holds a child with the same text_view id, so each lookup is made inside its
        // tile.
        val texts = listOf(R.id.btn_fun_album, R.id.btn_fun_music, R.id.btn_fun_size).map {
            main.findViewById<View>(it).findViewById<TextView>(R.id.text_view).text.toString()
        }
        assertEquals(listOf("Slideshow", "Music", "Size"), texts)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_billing).visibility)
        // Setting up Main fills the guide list in this fixed order: 206 and 207 first, then 201 to
        // 205.
        assertEquals(listOf("206", "207", "201", "202", "203", "204", "205"), GuideTutorials.getGuideList().map { it.effectId })
    }

    @Test fun splashOpensThePremiumScreenForAPurchasedUserOnTheFirstLaunchOnly() {
        BillingStore.setOwnedForTest("premium_yearly")
        // The owned yearly product is loaded before the splash decides where to go.
        BillingManager.start()
        val first = splashThenNext()
        assertEquals(BillingActivity::class.java.name, first.component!!.className)
        assertEquals(MainActivity::class.java.name, first.getStringExtra("next"))
        // A second splash run in the same test goes straight to Main, so the premium screen
        // appears on the first launch only.
        assertEquals(MainActivity::class.java.name, splashThenNext().component!!.className)
    }

    @Test fun mainLeavesOnASecondBackAndFirstHidesTheGuide() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.iv_explain).performClick()
        val guide = main.findViewById<View>(R.id.guide_panel)
        assertEquals(View.VISIBLE, guide.visibility)
        // The first back press only hides the open guide.
        main.onBackPressed()
        assertEquals(View.GONE, guide.visibility)
        assertFalse(main.isFinishing)
        // No looper time passes between the presses, so the warning and the finishing press count
        // as one sequence.
        main.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
