// Stand-in for AdColony's full-screen ad activity (see AdColony.kt).
package com.adcolony.sdk

import android.app.Activity

open class AdColonyInterstitialActivity : Activity()
