// Stand-in for IronSource's banner listener (see ../IronSource.kt).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError

interface BannerListener {
    fun onBannerAdLoaded()

    fun onBannerAdLoadFailed(ironError: IronSourceError?)

    fun onBannerAdClicked()
}
