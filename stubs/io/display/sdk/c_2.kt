// Stand-in for a display.io ad provider (see Controller.kt): c(listener) sets its load listener,
// c() loads the ad, n() gives it.
package io.display.sdk

class c_2(private val placementId: String) {
    private var listener: io.display.sdk.c.m? = null
    private var ad: io.display.sdk.ads.c_2? = null

    fun c(listener: io.display.sdk.c.m) {
        this.listener = listener
    }

    fun c() {
        val loaded = io.display.sdk.ads.c_2(placementId)
        ad = loaded
        listener?.c(loaded)
    }

    fun n(): io.display.sdk.ads.n_2? = ad
}
