/*
 * Initialises BillingManager for this screen and releases it on destroy. The three product buttons
 * map to PRODUCTS entries 0 to 2, and any other click closes the screen. Closing always passes
 * through finish, which launches the next screen by class name and notifies the callback stored by
 * start.
 */
package com.pribelio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.billing.BillingManager
import java.lang.ref.WeakReference

/**
 * The premium screen: buys a premium product from the app store through [BillingManager]. [from]
 * names the screen that opened it; [next], when given, opens once it closes. An opener that is a
 * [Callback] hears when it closes.
 */
class BillingActivity : Base2Activity(), View.OnClickListener {
    private val billingManager = BillingManager.getInstance()

    interface Callback {
        fun onBillingClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        billingManager.initialize(this, true)
        for (id in listOf(R.id.iv_close, R.id.btn_monthly, R.id.btn_yearly, R.id.btn_lifetime)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        // The label reflects the purchase state when the screen opens.
        findViewById<View>(R.id.tv_premium_on).visibility = if (BillingManager.isPurchased()) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        // The only other view given this listener is the close button, so any other id finishes
        // without buying.
        val product = when (v.id) {
            R.id.btn_monthly -> BillingManager.PRODUCTS[0]
            R.id.btn_yearly -> BillingManager.PRODUCTS[1]
            R.id.btn_lifetime -> BillingManager.PRODUCTS[2]
            else -> return finish()
        }
        // On false the screen stays open, so another product can be tried.
        if (billingManager.purchase(product)) {
            Toast.makeText(this, R.string.billing_purchased, Toast.LENGTH_SHORT).show()
            finish()
        } else {
            Toast.makeText(this, R.string.billing_not_purchased, Toast.LENGTH_SHORT).show()
        }
    }

    override fun finish() {
        super.finish()
        // next travels as a class name string and is started after this screen closes. The
        // callback is then cleared, so it hears the close at most once per start.
        intent.getStringExtra(EXTRA_NEXT)?.let { startActivity(Intent().setClassName(this, it)) }
        callback?.get()?.onBillingClosed()
        callback = null
    }

    override fun onDestroy() {
        billingManager.release()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_FROM = "from"
        private const val EXTRA_NEXT = "next"
        /**
         * Weak, so this static field does not keep the opening activity alive. Each start replaces
         * it, with null when the opener is not a Callback.
         */
        private var callback: WeakReference<Callback>? = null

        fun start(context: Context, from: String, next: Class<out Activity>? = null) {
            callback = (context as? Callback)?.let { WeakReference(it) }
            context.startActivity(Intent(context, BillingActivity::class.java).apply {
                putExtra(EXTRA_FROM, from)
                if (next != null) putExtra(EXTRA_NEXT, next.name)
            })
        }
    }
}
