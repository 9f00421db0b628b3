// Stand-in for the analytics SDK's settings (com.statagent.core), which no registry serves.
package com.statagent.core.event

object StatSettings {
    @JvmStatic
    var debug = false

    @JvmStatic
    fun isDebug(): Boolean = debug
}
