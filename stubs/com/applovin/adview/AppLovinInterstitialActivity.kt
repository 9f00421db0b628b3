// Stand-in for AppLovin's full-screen ad activity (com.applovin), which no registry serves here;
// dismiss() closes it.
package com.applovin.adview

import android.app.Activity

open class AppLovinInterstitialActivity : Activity() {
    fun dismiss() = finish()
}
