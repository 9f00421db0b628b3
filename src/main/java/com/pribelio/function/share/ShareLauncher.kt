/*
 * Sends text, image or video to one chosen installed app, or to any app through the system
 * chooser. Each public method picks a hard-coded package and activity and checks the app is
 * installed with isAppInstalled. It then hands off to sendTextIntent or sendMediaIntent. Those
 * start an explicit intent first. If that throws, they look for an activity of the same package
 * among the ACTION_SEND handlers from the query helpers and try once more. The type argument picks
 * the payload everywhere: 0 for text, 1 for image, any other value for video.
 */
package com.pribelio.function.share

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import com.android.absbase.AppContext
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.function.AppConstants
import java.io.File

object ShareLauncher {

    private val videoShareTargets: List<ResolveInfo>

    init {
        videoShareTargets =
            queryShareActivities(AppContext.context, "video/*")
    }

    /**
     * Returns every activity that answers ACTION_SEND with CATEGORY_DEFAULT for the given MIME
     * type; flags 0 applies no MATCH_DEFAULT_ONLY filter.
     */
    private fun queryShareActivities(context: Context, type: String): List<ResolveInfo> {
        val pm: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_SEND, null)
            .addCategory(Intent.CATEGORY_DEFAULT)
        intent.type = type
        return pm.queryIntentActivities(intent, 0)
    }

    /**
     * Returns true when the first explicit start succeeds, or when the fallback found a text
     * handler of the same package and the second start did not throw; otherwise it returns false.
     */
    private fun sendTextIntent(context: Context, packageName: String, activityName: String, content: String): Boolean {
        val intent: Intent = Intent(Intent.ACTION_SEND)
        // An empty activityName targets the whole package and lets the system pick its activity;
        // otherwise the exact component is set.
        if (!TextUtils.isEmpty(activityName))
            intent.component = ComponentName(packageName, activityName)
        else
            intent.setPackage(packageName)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, content)

        try {
            context.startActivity(intent)
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Retry with a text share activity of the same package, if one is found
        var result = false
        for (t in findTextShareTargets(context)) {
            if (t.pkg != packageName) {
                continue
            }
            intent.component = ComponentName(t.pkg, t.activityName)
            result = true
            break
        }
        try {
            context.startActivity(intent)
        } catch (ignore: Throwable) {
            return false
        }
        return result
    }

    /**
     * Follows the same first-try-then-fallback scheme as sendTextIntent for a stream Uri, but
     * returns nothing and swallows every exception, so callers never learn whether sharing
     * happened.
     */
    private fun sendMediaIntent(
        context: Context,
        packageName: String,
        activityName: String,
        uri: Uri,
        isImage: Boolean
    ) {
        val intent: Intent = Intent(Intent.ACTION_SEND)
        if (TextUtils.isEmpty(activityName))
            intent.setPackage(packageName)
        else
            intent.component = ComponentName(packageName, activityName)
        // isImage also decides which handler list the fallback searches below.
        if (isImage)
            intent.type = "image/*"
        else
            intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        var found = false
        try {
            context.startActivity(intent)
            return
        } catch (ignore: Throwable) {
        }

        for (t in findShareTargets(context, isImage)) {
            if (t.pkg != packageName)
                continue
            intent.component = ComponentName(t.pkg, t.activityName)
            found = true
            break
        }

        // Without a handler of the same package there is no second attempt.
        if (!found)
            return

        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
        }
    }

    fun shareToYouTube(context: Context, any: Any?, type: Int) {
        shareToPackage(
            context, "com.google.android.youtube",
            "com.google.android.youtube.UploadIntentHandlingActivity", any, type
        )
    }

    /**
     * Uses the second package only when the first is not installed; both activity names are empty,
     * so each gets an intent that names only the package.
     */
    fun shareToTikTok(context: Context, any: Any?, type: Int) {
        shareToPackageWithFallback(
            context, "com.zhiliaoapp.musically", "", "com.ss.android.ugc.aweme", "", any, type
        )
    }

    fun shareToFacebook(context: Context, any: Any?, type: Int) {
        shareToPackage(
            context, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias",
            any, type
        )
    }

    /**
     * Unlike the other targets, this reports the outcome. It returns true after a successful first
     * or fallback start, and false otherwise. A missing app only shows a toast and does not stop
     * the attempt: the start then throws, the fallback finds no handler of that package, and the
     * method returns false.
     */
    fun shareToInstagram(context: Context, any: Uri?, content: String = "", type: Int): Boolean {
        var found = true
        val packageName = "com.instagram.android"
        val activityName = "com.instagram.android.activity.ShareHandlerActivity"

        if (!isAppInstalled(context, packageName)) {
            ToastUtils.show(context.getString(R.string.not_install))
        }
        var isImage = false
        val intent: Intent = Intent(Intent.ACTION_SEND)
        intent.component = ComponentName(packageName, activityName)
        // Type 0 sends content as text and ignores any; otherwise any is sent as the stream,
        // alongside a fixed hashtag text.
        if (type == 0) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, content)
        } else {
            if(type == 1) {
                intent.type = "image/*"
                isImage = true
            }else{
                intent.type = "video/*"
            }
            intent.putExtra(Intent.EXTRA_STREAM, any)
            intent.putExtra(Intent.EXTRA_TEXT, "#VideoEditor")
        }

        try {
            context.startActivity(intent)
            return found
        } catch (ignore: Throwable) {
        }

        found = false
        for (target in findShareTargets(context, isImage)) {
            if (target.pkg != packageName) continue
            intent.component = ComponentName(target.pkg, target.activityName)
            found = true
            break
        }

        if (found) {
            try {
                context.startActivity(intent)
            } catch (ignore: Throwable) {
                return false
            }
        }
        return found
    }

    /**
     * Lets the user pick any handler through a chooser titled by R.string.share_save_share_to; a
     * null context starts nothing.
     */
    fun shareWithChooser(context: Context?, any: Any?, type: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        if (type == 0) {
            val content = any.toString()
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, content)
        } else {
            if (type == 1)
                intent.type = "image/*"
            else
                intent.type = "video/*"
            var uri: Uri? = null
            if (any is Uri)
                uri = any
            else
                uri = Uri.fromFile(File(any.toString()))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        context?.startActivity(
            Intent.createChooser(
                intent,
                context.getString(R.string.share_save_share_to)
            )
        )
    }

    /**
     * Shows R.string.not_install instead of sharing when packageName is not installed; type 0
     * shares the payload's string form as text.
     */
    private fun shareToPackage(
        context: Context, packageName: String, activityName: String, any: Any?,
        type: Int
    ) {
        if (isAppInstalled(context, packageName)) {
            if (type == 0)
                sendTextIntent(context, packageName, activityName, any.toString())
            else {
                // Both branches yield a non-null Uri, so the !! below always holds.
                val uri: Uri? = if (any is Uri) any else Uri.fromFile(File(any.toString()))
                if (type == 1)
                    sendMediaIntent(context, packageName, activityName, uri!!, true)
                else
                    sendMediaIntent(context, packageName, activityName, uri!!, false)
            }

        } else {
            ToastUtils.show(context.getString(R.string.not_install))
        }
    }

    /**
     * Prefers firstPackage with firstActivity; packageName stays null only when neither package is
     * installed, which leads to the toast.
     */
    private fun shareToPackageWithFallback(
        context: Context, firstPackage: String, firstActivity: String,
        secondPackage: String, secondActivity: String, any: Any?, type: Int
    ) {
        var packageName: String? = null
        var activityName = ""
        if (isAppInstalled(context, firstPackage)) {
            packageName = firstPackage
            activityName = firstActivity
        } else if (isAppInstalled(context, secondPackage)) {
            packageName = secondPackage
            activityName = secondActivity
        }
        if (packageName != null) {
            if (type == 0)
                sendTextIntent(context, packageName, activityName, any.toString())
            else {
                val uri: Uri? = if (any is Uri) any else Uri.fromFile(File(any.toString()))
                if (type == 1)
                    sendMediaIntent(context, packageName, activityName, uri!!, true)
                else
                    sendMediaIntent(context, packageName, activityName, uri!!, false)
            }

        } else {
            ToastUtils.show(context.getString(R.string.not_install))
        }
    }


    /**
     * getPackageInfo throws when the package is absent, and the catch turns that into false; an
     * empty name returns false before any lookup.
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        if (TextUtils.isEmpty(packageName)) return false
        try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            return packageInfo != null
        } catch (ignore: Throwable) {
        }
        return false
    }

    /**
     * Maps the image or video ACTION_SEND handlers to ShareTarget pairs in query order, skipping
     * this app's own activities so a fallback never shares back into it.
     */
    private fun findShareTargets(context: Context, isImage: Boolean): List<ShareTarget> {
        val targets = mutableListOf<ShareTarget>()
        val packageInfos: PackageManager = context.packageManager
        val infos: List<ResolveInfo> = queryShareIntentActivities(context, isImage)
        for (info in infos) {
            if (info.activityInfo.packageName == AppConstants.ownPackageName)
                continue
            targets.add(ShareTarget(info.activityInfo.packageName, info.activityInfo.name))
        }
        return targets
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, the ones an
     * implicit startActivity can reach.
     */
    private fun queryShareIntentActivities(context: Context, isImage: Boolean): List<ResolveInfo> {
        val pm: PackageManager = context.packageManager
        val intent: Intent = Intent(Intent.ACTION_SEND)
        if (isImage)
            intent.type = "image/*"
        else
            intent.type = "video/*"
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    }

    /**
     * Does the same as findShareTargets over text handlers; it is used only by the fallback in
     * sendTextIntent.
     */
    private fun findTextShareTargets(context: Context): List<ShareTarget> {
        val targets = mutableListOf<ShareTarget>()
        val packageInfos: PackageManager = context.packageManager
        val infos: List<ResolveInfo> =
            queryTextShareActivities(context)
        for (info in infos) {
            if (info.activityInfo.packageName == AppConstants.ownPackageName)
                continue
            targets.add(ShareTarget(info.activityInfo.packageName, info.activityInfo.name))
        }
        return targets
    }

    private fun queryTextShareActivities(context: Context): List<ResolveInfo> {
        val pm: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/*"
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

    }

}
