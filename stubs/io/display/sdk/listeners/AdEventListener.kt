// Stand-in for display.io's ad event listener (see ../SdkCore.kt).
package io.display.sdk.listeners

import io.display.sdk.ads.AbstractAd

interface AdEventListener {
    fun onCompleted(ad: AbstractAd?)

    fun onShown(ad: AbstractAd?)

    fun onFailedToShow(ad: AbstractAd?)

    fun onClicked(ad: AbstractAd?)

    fun onClosed(ad: AbstractAd?)
}
