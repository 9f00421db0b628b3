// Stand-in for display.io's exceptions (see ../SdkCore.kt).
package io.display.sdk.exceptions

open class DioSdkException @JvmOverloads constructor(message: String? = null) : Exception(message)

class DioSdkInternalException @JvmOverloads constructor(message: String? = null) : Exception(message)

class AdViewException @JvmOverloads constructor(message: String? = null) : Exception(message)
