package com.pribelio.function.billing

import com.android.vending.billing.BillingStore

/**
 * Whether the user has bought premium (purchased), and whether premium can be bought here at all
 * (billing enabled).
 */
class BillingState {
    /**
     * Volatile, so a value set on one thread is seen by readers on others.
     */
    @Volatile
    private var purchased = false

    fun isPurchased(): Boolean = purchased

    /**
     * Internal, so only code in this module can change it.
     */
    internal fun setPurchased(purchased: Boolean) {
        this.purchased = purchased
    }

    companion object {
        @JvmStatic
        fun isBillingEnabled(): Boolean = BillingStore.isAvailable()
    }
}
