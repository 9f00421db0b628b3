package com.pribelio.function.billing

import android.app.Activity
import com.ad.config.remote.ConfigService
import com.ad.config.remote.parser.ReplaceSkuConfigParser
import com.android.vending.billing.BillingStore
import com.pribelio.prefs.AppTimeUtils

/**
 * Premium through the app store: the products the user owns decide the purchased state, which is
 * also kept as the VIP state of AppTimeUtils.
 */
class BillingManager private constructor() {
    /**
     * Held until release(); purchase() returns false while no screen is bound.
     */
    private var activity: Activity? = null

    /** Binds the purchase flow to a screen; [queryNow] also asks the store at once. */
    fun initialize(activity: Activity, queryNow: Boolean) {
        this.activity = activity
        if (queryNow) queryPurchases()
    }

    fun queryPurchases() {
        // While the remote replacement config is on, its replacement products also count as owned
        // premium.
        val replacements = replacements().values
        val owned = BillingStore.queryPurchases().any { it in PRODUCTS || it in replacements }
        billingState.setPurchased(owned)
        if (owned) {
            // Only a user not yet of VIP type 1 gets the current time, so the time of the first
            // grant is kept.
            if (AppTimeUtils.getVipType() != 1) AppTimeUtils.saveVip(1, System.currentTimeMillis())
        } else {
            // Owning nothing clears the VIP state, with time -1.
            AppTimeUtils.saveVip(0, -1L)
        }
    }

    /**
     * Asks the store to sell a product to the user of the bound screen; true when it is paid.
     */
    fun purchase(productId: String): Boolean {
        val screen = activity ?: return false
        // A product with an active replacement is sold as its replacement.
        val paid = BillingStore.purchase(screen, replacements()[productId] ?: productId)
        // Re-reads ownership even when the purchase failed or was cancelled, so the state is
        // current.
        queryPurchases()
        // Being paid is not enough: the fresh query must also find a premium product.
        return paid && isPurchased()
    }

    /** The remote config's replacement of each product (a promotion sold in its place), while it is on. */
    private fun replacements(): Map<String, String> =
        (ConfigService.instance.getConfig(REPLACE_SKU, ReplaceSkuConfigParser::class.java) as ReplaceSkuConfigParser.ReplaceSkuConfig?)
            ?.takeIf { it.isEnabled }?.skus?.mapValues { it.value.replaceSku } ?: emptyMap()

    fun release() {
        activity = null
    }

    companion object {
        /** The premium products: a monthly and a yearly subscription, and a one-time purchase. */
        val PRODUCTS = listOf("premium_monthly", "premium_yearly", "premium_lifetime")

        /** The remote config's key of the product replacements. */
        private const val REPLACE_SKU = "replace_sku"

        /**
         * The only instance, since the constructor is private.
         */
        private val manager = BillingManager()

        @JvmStatic
        val billingState = BillingState()

        @JvmStatic
        fun getInstance(): BillingManager = manager

        /** Reads what the user owns when the app starts. */
        @JvmStatic
        fun start() = manager.queryPurchases()

        @JvmStatic
        fun isPurchased(): Boolean = billingState.isPurchased()

        /**
         * Same as isPurchased.
         */
        @JvmStatic
        fun isPremiumUser(): Boolean = isPurchased()

        @JvmStatic
        fun isPurchaseEnabled(): Boolean = BillingState.isBillingEnabled()

        /**
         * Same as isPurchaseEnabled.
         */
        @JvmStatic
        fun isPremiumEnabled(): Boolean = isPurchaseEnabled()
    }
}
