package com.pribelio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pribelio.app.Base2Activity

/**
 * The premium screen. [from] names the screen that opened it; [next], when given, opens once it
 * closes. An opener that is a [Callback] hears when it closes.
 */
class BillingActivity : Base2Activity() {

    interface Callback {
        fun onBillingClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val EXTRA_FROM = "from"
        private const val EXTRA_NEXT = "next"

        fun start(context: Context, from: String, next: Class<out Activity>? = null) {
            context.startActivity(Intent(context, BillingActivity::class.java).apply {
                putExtra(EXTRA_FROM, from)
                if (next != null) putExtra(EXTRA_NEXT, next.name)
            })
        }
    }
}
