package com.ad.config

import android.content.Context
import com.ad.config.mediation.adapter.displayio.DisplayManager
import com.ads.facebook.FacebookUtils
import com.android.absbase.helper.ThreadExceptionDispatcher

/**
 * The ad framework's start: it keeps the app's ad config and the ids the networks read from it.
 */
object AdSettings {
    /**
     * Starts with an empty request config, so config() can be read before init.
     */
    private var config: Config = Config(AdRequestConfig())
    private var listener: AdConfigListener? = null
    /**
     * One dispatcher for the whole framework, made once with the object.
     */
    private val exceptionDispatcher = ThreadExceptionDispatcher()

    /**
     * The networks' ids, as the app fills them into its AdRequestConfig: the SDK key, the network
     * (AdColony) app id and the mediation (IronSource) app key.
     */
    class Config(private val request: AdRequestConfig) {
        // Each call wraps the current request anew; nothing is kept between calls.
        fun platformIds() = PlatformIds(request)
        fun appConfig() = AppConfig(request)
    }

    class PlatformIds(private val request: AdRequestConfig) {
        fun ironSourceAppKey(): String? = request.mediationAppKey
        fun adColonyAppId(): String? = request.networkAppId
    }

    class AppConfig(private val request: AdRequestConfig) {
        fun appKey(): String? = request.sdkKey
    }

    /**
     * Keeps the config, reads the remote config and starts the networks that start without a
     * screen (display.io, Facebook); IronSource and AdColony start with their adapters, which have
     * the activity and zone they need.
     */
    @JvmStatic
    fun init(context: Context, requestConfig: AdRequestConfig, listener: AdConfigListener?) {
        // A second init replaces the config and listener that the networks read.
        config = Config(requestConfig)
        this.listener = listener
        ConfigProvider.register()
        DisplayManager.initSdk()
        FacebookUtils.init()
    }

    @JvmStatic
    fun config(): Config = config

    @JvmStatic
    fun getExceptionDispatcher(): ThreadExceptionDispatcher = exceptionDispatcher
}
