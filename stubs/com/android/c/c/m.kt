// Stand-in for the install-referrer state listener (see c.kt): c(code) when set up, c() when the
// service disconnects.
package com.android.c.c

interface m {
    fun c(responseCode: Int)

    fun c()
}
