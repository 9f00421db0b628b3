/*
 * Adapter for an unsupported network: loadAd only logs an error, while show and destroyAd do
 * nothing.
 */
package com.ad.config.mediation.adapter.vungle

import android.content.Context
import com.ad.config.mediation.adapter.AdAdapter
import com.ad.config.mediation.adapter.AdapterExecutor

class VungleUnsupportedAdapter(context: Context) : AdAdapter(), AdapterExecutor {
    override fun loadAd() {
        logError("vungle not support...")
    }

    override fun show() {

    }

    override fun destroyAd(ad: Any?) {

    }

    override fun getPriority() = 61
}
