/*
 * Loads an APK or dex file from a path as a plugin: a DexClassLoader for its code, package info
 * and a Resources object over its assets. Classes can then be created by name. On first use, the
 * object's init creates the .plugin, .plugin/dex and .plugin/lib folders under the AppContext
 * cache directory. Each Plugin writes optimised dex to the dex folder and looks for native
 * libraries in the lib folder. loadPlugin turns any construction failure, or a plugin whose
 * resources could not be built, into null.
 */
package com.pribelio.plugins

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import com.android.absbase.AppContext
import dalvik.system.DexClassLoader
import java.io.File

/**
 * Plugin Loader.
 */
object PluginLoader {

  init {
    createDirs(".plugin", ".plugin/dex", ".plugin/lib")
  }

  private fun createDirs(vararg subdirs: String) {
    val applicationContext = AppContext.context
    subdirs.forEach {
      val dir = File(applicationContext.cacheDir, it)
      // Only missing folders are created; existing ones stay as they are.
      if (!dir.exists()) dir.mkdirs()
    }
  }

  /**
   * Returns null rather than throwing, both for an exception in Plugin's init and for a plugin
   * without resources.
   */
  fun loadPlugin(context: Context, dexPath: String): Plugin? {
    return try {
      val package1 = Plugin(context, dexPath)

      if (package1.resources == null) {
        null
      } else package1

    } catch (ignored: Exception) {
      null
    }

  }

  class Plugin(context: Context, dexPath: String) {
    private val classLoader: DexClassLoader
    private val packageInfo: PackageInfo
    val resources: Resources?

    init {

      val cacheDir = context.cacheDir
      val dexOutputDir = File(cacheDir, ".plugin/dex").absolutePath
      val libraryPath = File(cacheDir, ".plugin/lib").absolutePath

      val parent = context.classLoader
      // Code is only loaded from a package that cannot be written to any more.
      File(dexPath).setReadOnly()
      // The app's class loader is the parent, so by normal delegation it is asked for a class
      // before the plugin's dex.
      classLoader = DexClassLoader(dexPath, dexOutputDir, libraryPath, parent)

      packageInfo = context.packageManager.getPackageArchiveInfo(dexPath, PackageManager.GET_ACTIVITIES)

      val assetManager = createAssetManager(dexPath)
      // Resources is null when no AssetManager could be built. If the public constructor throws,
      // the same three arguments are passed reflectively instead.
      resources = if (assetManager == null) {
        null
      } else try {
        Resources(assetManager,
                context.resources.displayMetrics,
                context.resources.configuration)
      } catch (ignored: Exception) {
        val constructor = Resources::class.java.getConstructor(AssetManager::class.java,
                context.resources.displayMetrics.javaClass,
                context.resources.configuration.javaClass)
        constructor.newInstance(
                assetManager,
                context.resources.displayMetrics,
                context.resources.configuration)
      }

    }

    /**
     * Builds an AssetManager by reflection and adds the package path through addAssetPath. Any
     * reflective failure gives null.
     */
    private fun createAssetManager(apk: String): AssetManager? {
      return try {
        val assetManager = AssetManager::class.java.newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assetManager, apk)
        assetManager
      } catch (ignored: Exception) {
        null
      }

    }

    /**
     * Needs a public no-argument constructor. A missing class or a failing constructor is printed
     * and gives null.
     */
    fun instantiate(className: String): Any? {
      try {
        return classLoader.loadClass(className).newInstance()
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return null
    }
  }
}
