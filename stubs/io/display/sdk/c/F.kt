// Stand-in for display.io's start listener (see ../SdkCore.kt): c() started, c(error) failed.
package io.display.sdk.c

interface F {
    fun c()

    fun c(err: String?)
}
