// Stand-in for display.io's ad request listener (see ../SdkCore.kt): c(provider) filled, n() no ads.
package io.display.sdk.c

interface n {
    fun c(provider: io.display.sdk.c_2?)

    fun n()
}
