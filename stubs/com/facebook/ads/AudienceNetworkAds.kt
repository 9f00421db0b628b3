// Stand-in for Facebook Audience Network (com.facebook.ads), the ad SDK the app's Facebook adapters
// call. The served SDK loads its code as Android dex at run time, which the JVM host cannot run,
// and it reaches Facebook's servers. This one answers every load on the main thread with a plain
// filled ad (its headline is the placement id), or with [loadError] when a test sets one; it
// reaches no network. Ads expire an hour after loading, as the SDK's do.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object AudienceNetworkAds {
    private var initialized = false

    /** The error the next loads answer with; null fills them. */
    @JvmStatic
    var loadError: AdError? = null

    @JvmStatic
    fun initialize(context: Context) {
        // Here initialization is done at once; the SDK's finishes later, and isInitialized is
        // false until then.
        initialized = true
    }

    @JvmStatic
    fun isInitialized(context: Context): Boolean = initialized

    internal fun answer(ad: Ad, listener: AdListener?, life: AdLife, fill: () -> Unit) {
        val error = loadError
        Handler(Looper.getMainLooper()).post {
            if (error != null) {
                listener?.onError(ad, error)
            } else {
                life.loadedAt = SystemClock.elapsedRealtime()
                fill()
                listener?.onAdLoaded(ad)
            }
        }
    }
}

class AdError(val errorCode: Int, val errorMessage: String)

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER_HEIGHT_50 = AdSize(-1, 50)
    }
}

/** Keeps when an ad was loaded and whether it was destroyed. */
internal class AdLife {
    var loadedAt = 0L
    var destroyed = false
    val invalidated: Boolean
        get() = destroyed || loadedAt == 0L || SystemClock.elapsedRealtime() - loadedAt > 60 * 60_000L
}
