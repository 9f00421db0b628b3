// Stand-in for IronSource's full-screen ad activity (see com/ironsource/mediationsdk/IronSource.kt):
// it shows a plain ad, and its closing is the ad's close.
package com.ironsource.sdk.controller

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import com.ironsource.mediationsdk.IronSource

open class InterstitialActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No click is reported here, unlike the SDK's ad.
        setContentView(TextView(this).apply {
            text = intent.getStringExtra("placement")
            setBackgroundColor(Color.LTGRAY)
            setTextColor(Color.BLACK)
            gravity = android.view.Gravity.CENTER
            textSize = 24f
        })
        IronSource.onInterstitialShown()
    }

    override fun onDestroy() {
        super.onDestroy()
        IronSource.onInterstitialClosed()
    }
}
