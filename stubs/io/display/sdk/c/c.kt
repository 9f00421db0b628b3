// Stand-in for display.io's ad event listener (see ../Controller.kt): n completed, m shown,
// F failed to show, S clicked, g closed.
package io.display.sdk.c

interface c {
    fun n(ad: io.display.sdk.ads.c_2?)

    fun m(ad: io.display.sdk.ads.c_2?)

    fun F(ad: io.display.sdk.ads.c_2?)

    fun S(ad: io.display.sdk.ads.c_2?)

    fun g(ad: io.display.sdk.ads.c_2?)
}
