/*
 * Shows a splash layout and records the launch, then after two seconds replaces itself with either
 * the billing screen or the main screen. The delayed jump is one Runnable posted through
 * ThreadUtils and removed again in onDestroy, so the next screen opens only while the activity is
 * still alive.
 */
package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import com.android.absbase.utils.ThreadUtils
import com.pribelio.AppSettings
import com.pribelio.R
import com.pribelio.function.billing.BillingManager

class SplashActivity : Activity() {

    private var splashLayout: RelativeLayout? = null
    /**
     * A single instance is kept so that removeCallbacks in onDestroy cancels exactly the runnable
     * that was posted.
     */
    private val openNext = Runnable { openNextScreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppSettings.timeUtils.recordLaunch()

        setupSplashView()
    }

    private fun setupSplashView() {
        val viewStub = findViewById<ViewStub>(R.id.viewstub_splash)
        splashLayout = viewStub.inflate() as RelativeLayout
        val bg = splashLayout!!.findViewById<ImageView>(R.id.iv_background)
        val icon = splashLayout!!.findViewById<View>(R.id.icon)
        val title = splashLayout!!.findViewById<View>(R.id.title)
        bg?.visibility = View.GONE
        // leave the splash screen after two seconds
        ThreadUtils.postDelayed(openNext, 2000L)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun openNextScreen() {
        // The billing screen opens only when all three conditions hold, with MainActivity passed
        // as the screen to continue to; every other case goes straight to MainActivity.
        if (BillingManager.billingState.isPurchased() && AppSettings.timeUtils.launchMode == 1 && AppSettings.timeUtils.launchCount < 1) {
            BillingActivity.start(this, "splash", MainActivity::class.java)
        } else {
            MainActivity.launch(this, true)
        }
        // Finishing takes the splash off the back stack, so pressing back on the next screen does
        // not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending jump, for example when the user leaves within the two seconds, so
        // openNextScreen never starts a screen from a destroyed activity.
        ThreadUtils.removeCallbacks(openNext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
