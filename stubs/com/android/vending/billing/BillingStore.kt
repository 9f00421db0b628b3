// Stand-in for the app store's billing service, which is not rebuilt here: it knows the products
// this user owns, which is none, since no purchase can be paid on this host; a purchase always
// ends unpaid. Only a test's own call (setOwnedForTest) may give the user a product.
package com.android.vending.billing

import android.app.Activity

object BillingStore {
    private val owned = LinkedHashSet<String>()

    @JvmStatic
    fun isAvailable(): Boolean = true

    /** The products this user owns. */
    @JvmStatic
    fun queryPurchases(): List<String> = synchronized(owned) { owned.toList() }

    /** Asks the user to pay for a product; here nothing can be paid, so it never is. */
    @JvmStatic
    fun purchase(activity: Activity, productId: String): Boolean = false

    @JvmStatic
    fun setOwnedForTest(vararg productIds: String) {
        synchronized(owned) {
            owned.clear()
            owned.addAll(productIds)
        }
    }
}
