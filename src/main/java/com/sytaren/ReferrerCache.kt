package com.sytaren

import com.android.absbase.utils.SpHelper

/**
 * The install referrer last saved, and its type: 0 for an organic install (no referrer, or
 * utm_medium=organic), 1 for one that came from a campaign.
 */
class ReferrerCache private constructor() {
    private val prefs = SpHelper.getInstance("referrer_cache")

    val referrer: String?
        get() = prefs.getString(KEY_REFERRER, null)

    val type: Int
        get() = prefs.getInt(KEY_TYPE, 0)

    /**
     * Saves the referrer; a stored one is kept unless [overwrite] is set.
     */
    fun save(referrer: String, overwrite: Boolean) {
        // With overwrite off, only the first referrer saved stays. An empty string counts as
        // stored.
        if (!overwrite && this.referrer != null) return
        prefs.putString(KEY_REFERRER, referrer)
        // An empty referrer is organic. The match is a case-sensitive substring anywhere in the
        // referrer.
        val organic = referrer.isEmpty() || referrer.contains("utm_medium=organic")
        prefs.putInt(KEY_TYPE, if (organic) 0 else 1)
    }

    companion object {
        private const val KEY_REFERRER = "referrer"
        private const val KEY_TYPE = "type"
        private val cache = ReferrerCache()

        @JvmStatic
        fun getInstance(): ReferrerCache = cache
    }
}
