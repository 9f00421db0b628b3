// Stand-in for a loaded display.io ad (see ../Controller.kt).
package io.display.sdk.ads

open class c_2(placementId: String) : n_2(placementId)
