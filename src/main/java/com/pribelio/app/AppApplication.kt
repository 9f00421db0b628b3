/*
 * Boots the app process. attachBaseContext installs MultiDex and starts the daemon launcher.
 * onCreate then initializes AppContext and stops early in the LeakCanary analyzer process or when
 * ProcessUtils.verify throws; otherwise it sets up debug crash handling, analytics, the AsyncTask
 * executor, the image memory cache, the ad SDK and billing. Only the main process also schedules
 * InitRunnable, which loads guides, online data, constants, the export pipeline and the install
 * referrer two seconds later. The memory callbacks and the activity-stop hook release ad and image
 * caches.
 */
package com.pribelio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.StrictMode
import android.os.SystemClock
import android.support.multidex.MultiDex
import butterknife.ButterKnife
import com.ad.config.AdConfigListener
import com.ad.config.AdRequestConfig
import com.ad.config.AdSdkSettings
import com.ad.config.AdSettings
import com.ad.config.cache.AdCacheManager
import com.android.absbase.AppContext
import com.android.absbase.daemon.AdditionalInterface
import com.android.absbase.helper.CrashHandlerManager
import com.android.absbase.helper.DebugMonitor
import com.android.absbase.helper.ThreadExceptionDispatcher
import com.android.absbase.helper.log.DebugLog
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.helper.log.LogRecorder
import com.android.absbase.ui.BaseApplication
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ProcessUtils
import com.android.absbase.utils.task.TaskScheduler
import com.daemon.core.DaemonLauncher
import com.squareup.leakcanary.LeakCanary
import com.stat.core.StatAgent
import com.pribelio.R
import com.pribelio.function.AppConstants
import com.pribelio.function.ad.config.AdExtras
import com.pribelio.function.ad.config.AdUnitIds
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.export.ExportPipeline
import com.pribelio.function.guide.GuideTutorials
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.utils.ImageLoader
import com.pribelio.utils.VideoSaver
import com.sytaren.InstallReferrerReporter
import me.xiaopan.sketch.Sketch
import me.xiaopan.sketch.cache.LruMemoryCache
import java.util.concurrent.Executor

/**
 * Application class: sets up debugging aids, analytics, ads, the image cache
 * and deferred background initialization.
 */
class AppApplication : BaseApplication(), AdConfigListener {

    /**
     * Kept as a field so that one instance is added to the ad SDK's exception dispatcher in
     * initDependencies.
     */
    private val threadExceptionHandler = DefaultExceptionHandler()

    override fun onCreate() {
        super.onCreate()

        // Must run first: ProcessUtils.verify and the later setup read AppContext.context.
        AppContext.init(this)

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        // A RuntimeException from the check ends onCreate here, so none of the setup below,
        // including billing and deferred init, runs in that process.
        try {
            ProcessUtils.verify(AppContext.context)
        } catch (e: RuntimeException) {
            return
        }

        // Debug behaviour is on when either the build reports debug or the ad SDK settings are
        // enabled; the same flag feeds ButterKnife, StatAgent and crash handling below.
        val isDebug = DebugUtils.isDebug() || AdSdkSettings.isEnabled()
        if (isDebug) {
            DebugLog.setEnabled(true)

            /************************************** Crash service **************************************/

            initCrashHandling()

            /************************************ END *************************************/
        }

        /**************************************  Data Collection Services **************************************/

        ButterKnife.setDebug(isDebug)
        LeakCanary.install(this)
        StatAgent.setDebug(isDebug)
        // StatAgent is initialized twice, under ids 1 and 2, and both calls pass the same flags.
        StatAgent.init(this,
                1,
                "YOUR_STAT_APP_KEY",
                true,
                isDebug,
                true)
        StatAgent.init(this,
                2, "",
                true, isDebug, true)

        // Replace AsyncTask's default executor through reflection.
        try {
            // setDefaultExecutor is looked up by reflection; if the lookup or the call fails, the
            // stack trace is printed and AsyncTask keeps its own default executor instead of
            // VideoSaver's.
            val clzExecutor = Class.forName("android.os.AsyncTask")
            val m = clzExecutor.getMethod("setDefaultExecutor",
                    Executor::class.java)
            m.invoke(AsyncTask::class.java, VideoSaver.getExecutor())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        /************************************ END *************************************/

        /** Initialize image loader.  */
        initImageLoader()

        // Runs in every process that passed the checks above, unlike startDeferredInit, which runs
        // only in the main process.
        initDependencies()

        if (AppContext.isMainProcess()) {
            startDeferredInit()
        }

        BillingManager.start()

        setupStrictMode()
    }

    private fun setupStrictMode() {
        try {
            val builder = StrictMode.VmPolicy.Builder()

            // Installs an empty VM policy, so exposing a file:// URI does not throw.
            StrictMode.setVmPolicy(builder.build())

            builder.detectFileUriExposure()
        } catch (e: Exception) {
            if (AdSdkSettings.isEnabled() || DebugUtils.isDebug()) {
                ErrorLogger.log(e)
            }

        }

    }

    private fun initDependencies() {
        // Builds the ad SDK config: badge, links, subtitle, extras, tracking data and app name
        // come from AdUnitIds, AdExtras and app resources, while layout, size, timeout and label
        // are fixed here.
        val config = AdRequestConfig.create {
            placementId = ""
            sdkKey = "YOUR_SDK_KEY"
            setDescription("")
            unitId = "YOUR_AD_UNIT_ID"
            admobAppId = "YOUR_ADMOB_APP_ID"
            setAnalyticsAppKey("YOUR_ANALYTICS_APP_KEY")
            appId = "YOUR_APP_ID"
            networkAppId = "YOUR_NETWORK_APP_ID"
            networkAppKey = "YOUR_NETWORK_APP_KEY"
            mediationAppKey = "YOUR_MEDIATION_APP_KEY"
            autoPlay = true
            layoutType = 5
            setBadgeText(AdUnitIds.getBadgeText())
            adWidth = 2
            adChoicesUrl = AdUnitIds.getAdChoicesUrl()
            timeout = 1
            privacyUrl = AdUnitIds.getPrivacyUrl()
            adHeight = 3
            subtitle = AdUnitIds.getSubtitle()
            retryCount = R.raw.pe
            iconSize = R.raw.se
            extraParams = AdExtras.getExtraParams()
            trackingData = AdExtras.getTrackingData()
            appName = getString(R.string.app_name)
            appIcon = R.mipmap.ic_launcher
            labelText = "Sponsored"
            adIcon = R.drawable.sc_ad_icon
        }

        // The application itself is passed as the AdConfigListener, so config changes arrive in
        // onConfigUpdated.
        AdSettings.init(this, config, this)

        AdSettings.getExceptionDispatcher().addHandler(threadExceptionHandler)

        onDependenciesReady()
    }

    /**
     * Every config update, whatever its key and value, re-runs the same readiness hook that
     * initDependencies calls once after setup.
     */
    override fun onConfigUpdated(key: String?, value: Int?) {
        onDependenciesReady()
    }

    private fun onDependenciesReady() {

    }

    private fun onPreAttach() {

    }

    private fun startDeferredInit() {
        // Posts InitRunnable once with initDelayMillis, 2000 ms, so the loading it does happens
        // after onCreate has returned.
        TaskScheduler.postDelayed(InitRunnable, initDelayMillis)
    }

    override fun attachBaseContext(base: Context) {
        // Assigned before super.attachBaseContext, so the static reference exists before any other
        // setup in this class runs.
        instance = this
        super.attachBaseContext(base)

        // android 5.0以下支持大文件安装和加载
        MultiDex.install(this)

        onPreAttach()

        try {
            // The additional-interface class is passed by its name, and any exception from the
            // launcher is printed and ignored so attachment still completes.
            DaemonLauncher.start(base,
                    packageName,
                    EmptyAdditionalInterface::class.java.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Both the ad cache and the image cache are released on low memory, whereas onTrimMemory
        // only forwards the level to ImageLoader.
        AdCacheManager.getInstance().clearAll()
        ImageLoader.onLowMemory()
    }

    private fun initCrashHandling() {
        DebugMonitor.getInstance().start(this)
        CrashHandlerManager.getInstance(this).install()
        CrashHandlerManager.getInstance(this).setCallback(CrashHandler())
    }

    override fun startActivity(intent: Intent?) {
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK is needed because an Activity started from a non-Activity
            // context such as the Application must open in a task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // ComponentInfo{com.google.android.gms/com.google.android.gms.ads.AdActivity}
            val component = intent.component
            // Only the ad activity also gets FLAG_ACTIVITY_CLEAR_TOP, so activities above an
            // existing instance in its task are cleared instead of a new one stacking on top.
            if (component != null && "com.google.android.gms.ads.AdActivity" == component.className) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        try {
            // A failed start, such as a missing target activity, is printed here instead of
            // reaching the caller.
            super.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)

        // ImageLoader is told only when this stop leaves the whole app in the background, not on
        // every activity stop.
        if (AppContext.isInBackground()) {
            ImageLoader.onAppBackground()
        }
    }

    /**
     * 初始化图片加载器
     */
    private fun initImageLoader() {
        try {
            // The cache size is screen width times height times 4 times 2, so a 1080×1920 screen
            // gives 16,588,800. Any exception leaves Sketch's existing memory cache in place.
            val maxSize = DisplayUtils.getScreenWidth() * DisplayUtils.getScreenHeight() * 4 * 2

            val sketch = Sketch.with(AppContext.context)
            val configuration = sketch.configuration
            configuration.memoryCache = LruMemoryCache(AppContext.context, maxSize)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        ImageLoader.onTrimMemory(level)
    }

    /**
     * Both callbacks do nothing; DaemonLauncher receives this class only by its name.
     */
    class EmptyAdditionalInterface : AdditionalInterface {
        override fun checkAdditional(context: Context) {}

        override fun additional(context: Context) {}
    }

    private object InitRunnable : Runnable {
        override fun run() {
            // The steps run in order inside one try, so an exception from any step skips all later
            // ones and is swallowed without logging.
            try {
                GuideTutorials.register()
                OnlineDataManager.getInstance().loadData()
                AppConstants.getInstance()
                ExportPipeline.init(AppContext.context)
                InstallReferrerReporter.start(AppContext.context)
            } catch (ignored: Exception) {
            }

        }
    }

    private class CrashHandler : CrashHandlerManager.Callback {
        override fun onCrash(t: Thread, ex: Throwable): Boolean {
            // The exception is written and flushed to LogRecorder before the 500 ms sleep and the
            // false return; onSilentCrash returns false without recording anything.
            LogRecorder.write("Exception", ex.message, ex)
            LogRecorder.flush()
            SystemClock.sleep(500)
            return false
        }

        override fun onSilentCrash(t: Thread, ex: Throwable): Boolean {
            return false
        }
    }

    internal class DefaultExceptionHandler : ThreadExceptionDispatcher.Handler {
        override fun onThreadEvent(t: Thread, e: Throwable) {

        }

        /**
         * Returns false for every thread and throwable, and onThreadEvent ignores every event.
         */
        override fun onThreadCheck(t: Thread, e: Throwable): Boolean {
            return false
        }
    }

    companion object {
        private val TAG = AppApplication::class.java.name
        private lateinit var instance: AppApplication

        /**
         * Delay in milliseconds used by startDeferredInit; nothing else in this class reads or
         * changes it.
         */
        private var initDelayMillis = 2000
    }
}
