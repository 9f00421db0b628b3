// Stand-in for display.io's ad load listener (see ../SdkCore.kt): c(ad) loaded, m() failed.
package io.display.sdk.c

interface m {
    fun c(ad: io.display.sdk.ads.AbstractAd?)

    fun m()
}
