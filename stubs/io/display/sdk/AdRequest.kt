// Stand-in for a display.io ad request (see Controller.kt): m() its id, c(listener) its listener,
// c() asks for an ad, which the stand-in always fills.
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
        val provider = c_2(placementId)
        adProvider = provider
        listener?.c(provider)
    }
}
