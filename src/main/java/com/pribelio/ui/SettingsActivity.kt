package com.pribelio.ui

import android.content.Context
import android.content.Intent
import com.pribelio.app.Base2Activity

/**
 * The settings screen.
 */
class SettingsActivity : Base2Activity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
