// Stand-in for a display.io placement (see Controller.kt): c() makes an ad request.
package io.display.sdk

class m(val placementId: String) {
    private val requests = HashMap<String, AdRequest>()

    fun c(): AdRequest = AdRequest(placementId).also { synchronized(requests) { requests[it.m()] = it } }

    fun getAdRequestById(id: String): AdRequest? = synchronized(requests) { requests[id] }
}
