// Stand-in for a display.io placement (see SdkCore.kt): c() makes an ad request, c(context,
// requestId) gives an in-feed placement's view of its ad.
package io.display.sdk

import android.content.Context
import io.display.sdk.ads.InfeedAdView
import io.display.sdk.exceptions.DioSdkException

class Placement(val placementId: String) {
    private val requests = LinkedHashMap<String, AdRequest>()

    fun c(): AdRequest = AdRequest(placementId).also { synchronized(requests) { requests[it.m()] = it } }

    fun getAdRequestById(id: String): AdRequest? = synchronized(requests) { requests[id] }

    @Throws(DioSdkException::class)
    fun getAdRequest(id: String?): AdRequest = id?.let { getAdRequestById(it) } ?: throw DioSdkException("no request $id in $placementId")

    @Throws(DioSdkException::class)
    fun getLastAdRequest(): AdRequest = synchronized(requests) { requests.values.lastOrNull() } ?: throw DioSdkException("no request in $placementId")

    fun c(context: Context, requestId: String?): InfeedAdView = InfeedAdView(context, SdkCore.getInstance(), placementId)
}
