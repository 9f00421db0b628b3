package com.pribelio.function.ad.config

/**
 * Extra parameters and tracking data that the app's ad requests carry, none so far.
 */
object AdExtras {
    @JvmStatic
    fun getExtraParams(): String = ""

    @JvmStatic
    fun getTrackingData(): String = ""
}
