package com.pribelio.function.ad.config

/**
 * The texts and links of the app's ad units.
 */
object AdUnitIds {
    @JvmStatic
    fun getBadgeText(): String = "Ad"

    @JvmStatic
    fun getAdChoicesUrl(): String = "https://policy.example/adchoices"

    @JvmStatic
    fun getPrivacyUrl(): String = "https://policy.example/privacy"

    @JvmStatic
    fun getSubtitle(): String = ""
}
