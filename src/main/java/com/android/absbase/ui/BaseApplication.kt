package com.android.absbase.ui

import android.app.Application

/**
 * Base class of the app's Application: records that the application has been created.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initialized = true
    }

    companion object {
        private var initialized = false

        @JvmStatic
        fun isInitialized(): Boolean = initialized
    }
}
