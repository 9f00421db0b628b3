package com.ad.config.cache

import android.content.Context
import android.content.Intent
import com.ad.config.cache.adapter.AdAdapter
import com.ad.config.cache.adapter.AdViewDecorator
import com.ad.config.core.ad.interstitial.InterstitialAd
import com.ad.config.core.adapter.AdapterExecutor
import com.amazon.device.ads.AmazonModelessInterstitialAdActivity

/** Checks a cached ad and shows it. */
class AdValidator {
    class Builder {
        private var strict = true

        fun setStrict(strict: Boolean): Builder {
            this.strict = strict
            return this
        }

        /**
         * Shows a valid ad (strict: one not on screen already) and tells whether it is shown: a
         * full-screen ad on its network's screen, an ad with a view of its own on the modeless
         * interstitial screen.
         */
        fun validate(context: Context, ad: Any): Boolean {
            // The cache may hand back a Wrapper, whose value is unwrapped; anything but an adapter
            // is refused.
            val adapter = (if (ad is Wrapper) ad.value else ad) as? AdAdapter ?: return false
            // Non-strict callers may show an ad again while it is on screen.
            if (!adapter.isValid || strict && adapter.isShowing) return false
            if (adapter is AdapterExecutor) {
                adapter.show()
            } else {
                // An ad with no view of its own has nothing to put on the modeless screen.
                if (adapter.getAdView() == null) return false
                AmazonModelessInterstitialAdActivity.launch(InterstitialAd(adapter))
            }
            return true
        }
    }

    companion object {
        /**
         * The Intent a native ad's view binds: the cache key and the ad's texts. Null without a key.
         */
        @JvmStatic
        fun createIntent(key: String?, adapter: AdAdapter?): Intent? {
            if (key == null) return null
            val intent = Intent().putExtra("key_1", key)
            // The texts go in only for native ads; other ads carry the key alone.
            if (adapter is AdViewDecorator) {
                intent.putExtra("bundle_key_3", adapter.getStarRating())
                    .putExtra("bundle_key_4", adapter.getCallToAction())
                    .putExtra("bundle_key_5", adapter.getBodyText())
                    .putExtra("bundle_key_6", adapter.getHeadline())
            }
            return intent
        }
    }
}
