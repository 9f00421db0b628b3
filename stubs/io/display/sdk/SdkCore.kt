// Stand-in for the display.io SDK (io.display.sdk), which no registry serves. The app's copy holds
// some of the SDK's own ad classes (io.display.sdk.ads); this holds the rest, under the names the
// app calls: SdkCore starts the SDK (init, isInitialized), gives placements, and keeps the lock of
// the one full-screen ad on screen. Placements are interstitial unless [setInfeed] declares one an
// in-feed placement (the SDK reads that from its server, which this stand-in does not reach). A
// request of a placement is always filled, on the main thread, with a plain ad made by the app's
// own factories (an HTML interstitial, or an in-feed VAST video).
package io.display.sdk

import android.content.Context
import android.util.Log
import io.display.sdk.c.F
import io.display.sdk.exceptions.DioSdkException

class SdkCore private constructor() : PlacementProvider {
    private var context: Context? = null
    private var initialized = false
    private var adLock = false
    private val placements = HashMap<String, Placement>()
    private val infeed = HashSet<String>()

    fun init(context: Context, appKey: String, listener: F) {
        this.context = context.applicationContext
        initialized = true
        listener.c()
    }

    fun isInitialized(): Boolean = initialized

    fun getContext(): Context? = context

    fun setInfeed(placementId: String) {
        infeed.add(placementId)
    }

    internal fun isInfeed(placementId: String) = placementId in infeed

    @Throws(DioSdkException::class)
    override fun getPlacement(placementId: String): Placement =
        synchronized(placements) { placements.getOrPut(placementId) { Placement(placementId) } }

    fun acquireAdLock(): Boolean = synchronized(this) { !adLock && true.also { adLock = true } }

    fun releaseAdLock() = synchronized(this) { adLock = false }

    fun log(message: String?, level: Int, tag: String) {
        Log.println(if (level >= 2) Log.WARN else Log.INFO, tag, message ?: "")
    }

    fun reportError(message: String, details: String) {
        Log.e("io.display.sdk", "$message $details")
    }

    companion object {
        private val core = SdkCore()

        @JvmStatic
        fun getInstance(): SdkCore = core
    }
}

interface PlacementProvider {
    @Throws(DioSdkException::class)
    fun getPlacement(placementId: String): Placement
}
