/*
 * Fullscreen counterpart of the display.io banner adapter, loading through DisplayManager with the
 * same callback mapping and keeping the request id from onUnitId for destroyAd. show takes the ad
 * held by the base adapter and tracks the call on the app-context runner. It then shows the ad on
 * the context runner, and closes the adapter if showing throws.
 */
package com.ad.config.mediation.adapter.displayio

import android.content.Context
import com.ad.config.mediation.adapter.AdAdapter
import com.ad.config.mediation.adapter.AdapterExecutor
import io.display.sdk.ads.AbstractAd

class DisplayFullscreenAdapter(context: Context) : AdAdapter(), AdapterExecutor {
    private val appContext = context.applicationContext
    private var requestId: String? = null

    init {
        DisplayManager.initSdk()
    }

    override fun runWithContext(context: Context?, runnable: Runnable) {
        // Explicitly uses AdapterExecutor's implementation of runWithContext.
        super<AdapterExecutor>.runWithContext(context, runnable)
    }

    override fun loadAd() {
        DisplayManager.loadAd(placementId()!!, object : DisplayManager.DisplayListener {
            override fun onError(str: String) {
                logError(str)
            }

            override fun onUnitId(key: String?) {
                requestId = key
            }

            override fun onAdLoaded(ad: AbstractAd) {
                handleAd(ad)
            }

            override fun onShown() {
                reload()
            }

            override fun onClicked() {
                showAd()
            }

            override fun onClosed() {
                // A closed ad is reported through onFailed first, and only then is the adapter
                // closed.
                onFailed()
                close()
            }
        })
    }

    /**
     * Only a current display.io ad can be shown. Anything else is tracked as a show error.
     */
    override fun show() {
        (currentAd() as? AbstractAd)?. let {
            runWithAppContext(Runnable {
                track(placementId(), "callshow")
                // The show runs in a second runner nested inside the first, given the application
                // context rather than an Activity.
                runWithContext(appContext, Runnable {
                    try {
                        it.show(appContext)
                    }catch (e : Exception) {
                        e.printStackTrace()
                        trackError(placementId(), "show error:"+e.message)
                        // The ad is not retried: after the error is tracked the adapter is closed.
                        close()
                    }
                })
            })
        } ?: run {
            trackError(placementId(), "show error:ad is null")
        }
    }

    /**
     * This adapter has no container to detach, so it only clears the listener on the request's ad
     * and then releases it.
     */
    override fun destroyAd(ad: Any?) {
        try {
            DisplayManager.getAd(placementId(), requestId)?.apply {
                setListener(null)
                release()
            }
        } catch (e: Exception) {

        }
    }

    override fun getPriority() = 81

}
