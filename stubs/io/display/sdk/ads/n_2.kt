// Stand-in for a display.io ad as its provider hands it over (see ../Controller.kt): c(listener)
// sets the event listener.
package io.display.sdk.ads

open class n_2(val placementId: String) {
    protected var eventListener: io.display.sdk.c.c? = null

    fun c(listener: io.display.sdk.c.c?) {
        eventListener = listener
    }
}
