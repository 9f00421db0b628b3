package com.ad.config.cache

import android.content.Context
import com.ad.config.cache.adapter.AdAdapter

/** Checks a cached ad before it is shown: a valid adapter that is not on screen already. */
class AdValidator {
    class Builder {
        private var strict = true

        fun setStrict(strict: Boolean): Builder {
            this.strict = strict
            return this
        }

        fun validate(context: Context, ad: Any): Boolean {
            val adapter = ad as? AdAdapter ?: return false
            return adapter.isValid && !(strict && adapter.isShowing)
        }
    }
}
