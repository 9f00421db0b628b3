/*
 * Keeps one process-wide application context and derives app facts from it. init stores the
 * context's applicationContext. The context getter throws a NullPointerException if init has not
 * run, while packageName and versionCode first try to recover a context by reflection on
 * ActivityThread. Process, background and enabled checks are delegated to BaseApplication,
 * ContextUtils and ProcessUtils.
 */
package com.android.absbase

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.android.absbase.ui.BaseApplication
import com.android.absbase.utils.ContextUtils
import com.android.absbase.utils.ProcessUtils
import java.lang.reflect.InvocationTargetException

@SuppressLint("StaticFieldLeak")
object AppContext {

    /**
     * Holds only an application context, never an activity, and stays null until init or
     * ensureContext sets it.
     */
    private var appContext: Context? = null

    /**
     * set application context.
     *
     * @param context Context
     */
    private fun setContext(context: Context?) {
        // A null argument stores null, so passing null clears the field.
        appContext = context?.applicationContext
    }

    /**
     * Get Context.
     * @return Context instance for the application.
     */
    @JvmStatic
    val context: Context
        get() {
            // No ensureContext here, so unlike packageName this fails with a NullPointerException
            // whenever init has not been called.
            return appContext!!
        }

    @JvmStatic
    fun init(context: Context) {
        setContext(context)
    }

    /**
     * Get package name.
     * @return package name.
     */
    @JvmStatic
    val packageName: String
        get() {
            ensureContext()
            return appContext!!.packageName
        }

    /**
     * Result of [ContextUtils.isEnabled] for the application context.
     */
    @JvmStatic
    val isEnabled: Boolean
        get() = ContextUtils.isEnabled(context)

    @JvmStatic
    fun isAppInitialized(): Boolean {
        return BaseApplication.isInitialized()
    }

    /**
     * Whether no activity of the app is started.
     */
    @JvmStatic
    fun isInBackground(): Boolean = BaseApplication.isInBackground()

    /**
     * Whether this is the app's main process, named as the package.
     */
    @JvmStatic
    fun isMainProcess(): Boolean {
        val name = ProcessUtils.getProcessName(context)
        // A null process name counts as the main process; with package a.b, a process named
        // a.b:remote gives false.
        return name == null || name == context.packageName
    }

    @JvmStatic
    val versionCode: Int
        get() {
            ensureContext()
            // Stays 0 when the package lookup throws or returns null, so 0 means the code could
            // not be read.
            var versionCode = 0
            try {
                val pm = appContext!!.packageManager
                val packageInfo = pm.getPackageInfo(appContext!!.packageName, PackageManager.GET_ACTIVITIES)
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode
                }
            } catch (ex: Exception) {
            }
            return versionCode
        }

    private fun ensureContext() {
        if (appContext == null) {
            // If reflection also fails, the field stays null and the caller's !! throws.
            setContext(findApplicationContext())
        }
    }

    /**
     * Get the current application context.
     * @return valid context instance or null if failed to find a valid one.
     */
    @SuppressLint("PrivateApi")
    private fun findApplicationContext(): Context? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            // currentActivityThread is static, hence invoke(null); getApplication is then called
            // on the returned instance.
            val privateCurrentActivityThread = activityThreadClass.getMethod("currentActivityThread")
            val currentActivityThread = privateCurrentActivityThread.invoke(null)
            val getApplication = activityThreadClass.getMethod("getApplication")
            return getApplication.invoke(currentActivityThread) as Application
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        // Reached after any of the caught reflection failures, which are printed and turned into
        // null.
        return null
    }

}
