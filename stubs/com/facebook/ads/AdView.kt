// Stand-in for Facebook Audience Network's banner view (see AudienceNetworkAds.kt): a loaded banner
// shows its placement id, and a tap on it is the ad's click.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView

open class AdView(context: Context, val placementId: String?, val adSize: AdSize) : FrameLayout(context), Ad {
    private val life = AdLife()
    private var listener: AdListener? = null

    override fun isAdInvalidated(): Boolean = life.invalidated

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    /**
     * adSize is ignored here; the SDK sizes the banner from it.
     */
    fun loadAd() {
        AudienceNetworkAds.answer(this, listener, life) {
            addView(TextView(context).apply {
                text = placementId
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.LTGRAY)
                setOnClickListener { listener?.onAdClicked(this@AdView) }
            })
        }
    }

    override fun destroy() {
        removeAllViews()
        life.destroyed = true
    }
}
