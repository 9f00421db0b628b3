// Stand-in for AdColony's full-screen ad activity (see AdColony.kt): it shows the plain ad, and its
// closing is the ad's close.
package com.adcolony.sdk

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

open class AdColonyInterstitialActivity : Activity() {
    private var ad: AdColonyInterstitial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = AdColony.showing
        AdColony.showing = null
        setContentView(TextView(this).apply {
            text = ad?.zoneID
            setBackgroundColor(Color.LTGRAY)
            setTextColor(Color.BLACK)
            gravity = android.view.Gravity.CENTER
            textSize = 24f
        })
        ad?.listener?.onOpened(ad)
    }

    override fun onDestroy() {
        super.onDestroy()
        ad?.listener?.onClosed(ad)
    }
}
