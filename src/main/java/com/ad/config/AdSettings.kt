package com.ad.config

import android.content.Context
import com.android.absbase.helper.ThreadExceptionDispatcher

/**
 * The ad framework's start: it keeps the app's ad config and the ids the networks read from it.
 */
object AdSettings {
    private var config: Config = Config(AdRequestConfig())
    private var listener: AdConfigListener? = null
    private val exceptionDispatcher = ThreadExceptionDispatcher()

    /**
     * The networks' ids, as the app fills them into its AdRequestConfig: sceneName holds the SDK
     * key, imageUrl the network (AdColony) app id, landingUrl the mediation (IronSource) app key.
     */
    class Config(private val request: AdRequestConfig) {
        fun platformIds() = PlatformIds(request)
        fun appConfig() = AppConfig(request)
    }

    class PlatformIds(private val request: AdRequestConfig) {
        fun ironSourceAppKey(): String? = request.landingUrl
        fun adColonyAppId(): String? = request.imageUrl
    }

    class AppConfig(private val request: AdRequestConfig) {
        fun appKey(): String? = request.sceneName
    }

    @JvmStatic
    fun init(context: Context, requestConfig: AdRequestConfig, listener: AdConfigListener?) {
        config = Config(requestConfig)
        this.listener = listener
    }

    @JvmStatic
    fun config(): Config = config

    @JvmStatic
    fun getExceptionDispatcher(): ThreadExceptionDispatcher = exceptionDispatcher
}
