// Stand-in for a display.io ad request (see SdkCore.kt): m() its id, c(listener) its listener,
// c() asks for an ad, which the stand-in always fills; getAd() the ad it got.
package io.display.sdk

import java.util.UUID

class AdRequest(val placementId: String) {
    private val id = UUID.randomUUID().toString()
    private var listener: io.display.sdk.c.n? = null
    var adProvider: c_2? = null
        private set

    fun m(): String = id

    fun c(listener: io.display.sdk.c.n) {
        this.listener = listener
    }

    fun c() {
        val provider = c_2(placementId, id)
        adProvider = provider
        listener?.c(provider)
    }

    fun getAd(): io.display.sdk.ads.AbstractAd? = adProvider?.n()
}
