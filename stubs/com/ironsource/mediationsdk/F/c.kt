// Stand-in for IronSource's banner listener under the name the app calls (see ../IronSource.kt):
// c() loaded, c(error) failed, n() clicked.
package com.ironsource.mediationsdk.F

import com.ironsource.mediationsdk.logger.IronSourceError

interface c {
    fun c()

    fun c(ironError: IronSourceError?)

    fun n()
}
