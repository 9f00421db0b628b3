// Stand-in for the display.io SDK (io.display.sdk, not served), under the names the app calls:
// Controller is the SDK core: c(context, appKey, listener) starts it, F() tells whether it has
// started, c(placementId) gives the placement.
package io.display.sdk

import android.content.Context

class Controller private constructor() {
    private var initialized = false
    private val placements = HashMap<String, m>()

    fun c(context: Context, appKey: String, listener: io.display.sdk.c.F) {
        initialized = true
        listener.c()
    }

    fun F(): Boolean = initialized

    fun c(placementId: String): m = synchronized(placements) { placements.getOrPut(placementId) { m(placementId) } }

    companion object {
        private val controller = Controller()

        @JvmStatic
        fun getInstance(): Controller = controller
    }
}
