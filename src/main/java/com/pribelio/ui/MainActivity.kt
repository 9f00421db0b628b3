/*
 * Hosts the home screen, which turns taps on its function tiles and icons into launches of other
 * screens and shows a lazily inflated guide video. onStart checks storage access on each start and
 * asks for it when it is missing, and it starts an online data refresh once storage can be read.
 * Singleton listeners for screen status and online data are registered in onCreate and removed in
 * onDestroy. The only thing they do is pause or resume guide playback. A boolean intent extra
 * makes onResume run a one-time AdLoader call.
 */
package com.pribelio.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver
import com.android.permissions.compat.PermissionCallback
import com.android.permissions.compat.PermissionFactory
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.prefs.AppTimeUtils
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.billing.BillingState
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.ui.widget.BulingBulingDrawable
import com.pribelio.ui.widget.GuideVideoView
import java.io.File

/**
 * 主页面
 *
 */
class MainActivity : Base2Activity(), View.OnClickListener,
    PermissionCallback,
    BillingActivity.Callback {

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        /**
         * Passes open as an intent extra, and onCreate reads it back into pendingOpen under the
         * same key.
         */
        fun launch(context: Context, open: Boolean) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                putExtra("check_rg_dkdkfs", open)
            })
        }

        /**
         * Resumes playback only when the guide has been inflated, is visible and showGuide is
         * true, and pauses it in every other case. It does nothing if the guide was never
         * inflated.
         */
        private fun MainActivity.syncGuidePlayback(showGuide: Boolean) {
            val guideView = this.guideView ?: return
            if (guideView.visibility == View.VISIBLE && showGuide) {
                guideView.play()
            } else {
                guideView.pause()
            }
        }

        /**
         * The ViewStub can be inflated only once, so the null check keeps later calls on the
         * existing view. When showGuide is false and the guide was never inflated, the safe calls
         * below do nothing. The cancel button hides the guide through this same method.
         */
        private fun MainActivity.updateGuide(showGuide: Boolean) {
            // The guide view is inflated lazily the first time it is shown
            if (this.guideView == null && showGuide) {
                val viewStub = this.findViewById<View>(R.id.guide_video_view) as ViewStub
                this.guideView = (viewStub.inflate() as GuideVideoView).apply {
                    setCancelClickListener(View.OnClickListener { updateGuide(false) })
                }
            }

            if (showGuide) {
                this.guideView?.visibility = View.VISIBLE
                this.guideView?.play()
            } else {
                this.guideView?.visibility = View.GONE
                this.guideView?.pause()
            }
        }
    }

    /**
     * Set from the launch extra and cleared after its first use in onResume, so the AdLoader call
     * runs once per extra.
     */
    private var pendingOpen = false
    private val billingManager = BillingManager.getInstance()
    private val permissionHelper = PermissionFactory.create()
    private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private lateinit var editLayout: LinearLayout
    private lateinit var settingView: ImageView
    private lateinit var billingView: ImageView
    private lateinit var explainView: ImageView

    /**
     * Stays null until updateGuide(true) first inflates the stub. Every use goes through a null
     * check or a safe call.
     */
    private var guideView: GuideVideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The current false value is kept if there is no intent or the extra is absent.
        pendingOpen = intent?.getBooleanExtra("check_rg_dkdkfs", pendingOpen) ?: pendingOpen

        initViews()
        this.billingManager.initialize(this, false)
        // These singletons keep their listeners until onDestroy removes them.
        ScreenStatusBroadcastReceiver.getInstance().addListener(this.screenStatusListener)
        OnlineDataManager.getInstance().addListener(this.onlineListener)
    }

    private fun initViews() {
        settingView = findViewById<View>(R.id.iv_setting) as ImageView
        settingView.setOnClickListener(this)
        billingView = findViewById<View>(R.id.iv_billing) as ImageView
        billingView.setOnClickListener(this)
        billingView.setImageDrawable(
            BulingBulingDrawable(
                resources,
                resources.getDrawable(R.drawable.icon_setting_premium)
            )
        )
        explainView = findViewById<View>(R.id.iv_explain) as ImageView
        explainView.setOnClickListener(this)
        editLayout = findViewById<View>(R.id.ll_fun_edit) as LinearLayout
        editLayout.setOnClickListener(this)

        val funBackgroundColor = resources.getColor(R.color.main_fun_background_color)
        ItemHolder.create(this, findViewById<View>(R.id.btn_fun_album) as ViewGroup).run {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.icon_main_slideshow)
            setText(R.string.main_fun_slideshow)
            setTextColor(resources.getColor(R.color.main_fun_slideshow_text_color))
            setTextSize(10f)
            setBackgroundColor(funBackgroundColor)
        }

        ItemHolder.create(this, findViewById<View>(R.id.btn_fun_music) as ViewGroup).run {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.icon_main_music)
            setText(R.string.main_fun_music)
            setTextColor(resources.getColor(R.color.main_fun_music_text_color))
            setTextSize(10f)
            setBackgroundColor(funBackgroundColor)
        }

        ItemHolder.create(this, findViewById<View>(R.id.btn_fun_size) as ViewGroup).run {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.icon_main_size)
            setText(R.string.main_fun_size)
            setTextColor(resources.getColor(R.color.main_fun_size_text_color))
            setTextSize(10f)
            setBackgroundColor(funBackgroundColor)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so changes in billing state made elsewhere show up when the user
        // returns.
        if (BillingState.isBillingEnabled()) {
            billingView.visibility = View.VISIBLE
        } else {
            billingView.visibility = View.GONE
        }
        refreshPremium()

        // Permission not granted leads to a request. On API levels up to M, a granted permission
        // with an unreadable directory opens app settings. On newer levels an unreadable directory
        // leads to nothing here. Every branch that refreshes online data first confirms the
        // directory is readable.
        if (!permissionHelper.hasPermissions(this, *storagePermissions)) {
            requestStoragePermission()
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (!canReadStorage()) {
                permissionHelper.openAppSettingsDialog(this)
            } else {
                OnlineDataManager.getInstance().refresh()
            }
        } else if (canReadStorage()) {
            OnlineDataManager.getInstance().refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after the screen is in the foreground, and clearing the flag stops later resumes
        // from repeating the call.
        if (pendingOpen) {
            AdLoader.Builder().showNow(this)
            pendingOpen = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listeners added in onCreate so the singletons stop holding this
        // activity.
        ScreenStatusBroadcastReceiver.getInstance().removeListener(this.screenStatusListener)
        OnlineDataManager.getInstance().removeListener(this.onlineListener)
        billingManager.release()
        guideView?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper reports the result back through onPermissionsGranted or onPermissionsDenied,
        // with this activity as the callback.
        permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The rationale string and request code 2 go to the helper along with the storage permission.
     */
    private fun requestStoragePermission() {
        permissionHelper.requestPermissions(
            this,
            resources.getString(R.string.tips_ration_storate),
            2,
            *storagePermissions
        )
    }

    /**
     * Any Throwable counts as unreadable and yields false rather than propagating.
     */
    private fun canReadStorage(): Boolean {
        return try {
            val externalStorage = Environment.getExternalStorageDirectory()
            File(externalStorage.absolutePath).canRead()
        } catch (ignore: Throwable) {
            false
        }

    }

    /**
     * Settings are offered only after a permanent denial. A plain denial does nothing here, and
     * the next onStart asks again.
     */
    override fun onPermissionsDenied(type: Int, deniedPermissions: List<String>) {
        if (permissionHelper.somePermissionPermanentlyDenied(this as Any, *storagePermissions)) {
            permissionHelper.openAppSettingsDialog(this)
        }
    }

    override fun onPermissionsGranted(type: Int, permissions: List<String>) {
        if (canReadStorage()) {
            OnlineDataManager.getInstance().refresh()
        }
    }

    /**
     * Asks for storage again after the billing screen closes, but only if storage still cannot be
     * read.
     */
    override fun onBillingClosed() {
        if (!canReadStorage()) {
            requestStoragePermission()
        }
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id matches no branch and is ignored. All four album launches
        // pass the "main" source and multiple choice, and they differ only in type and
        // functionType.
        when (v?.id) {
            R.id.iv_setting -> SettingsActivity.start(this)
            R.id.iv_billing -> BillingActivity.start(this, "main")
            R.id.iv_explain -> updateGuide(true)
            R.id.btn_fun_album -> AlbumActivity.start(
                this,
                "main",
                singleChoice = false,
                type = 2,
                functionType = 0
            )
            R.id.btn_fun_music -> AlbumActivity.start(
                this,
                "main",
                singleChoice = false,
                type = 1,
                functionType = 1
            )
            R.id.btn_fun_size -> AlbumActivity.start(
                this,
                "main",
                singleChoice = false,
                type = 1,
                functionType = 2
            )
            R.id.ll_fun_edit -> AlbumActivity.start(
                this,
                "main",
                singleChoice = false,
                type = 1,
                functionType = 0
            )
        }
    }

    /**
     * A visible guide takes the back press and is hidden. Otherwise two presses within 2000 ms are
     * needed to exit. For example, a press at 10000 ms records the time and shows the toast, and a
     * press at 11500 ms gives a gap of 1500 ms and exits. A press at 12500 ms instead gives 2500
     * ms, which shows the toast again and resets the time.
     */
    override fun onBackPressed() {
        val guideView = this.guideView
        if (guideView != null && guideView.visibility == View.VISIBLE) {
            updateGuide(false)
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                super.onBackPressed()
            } else {
                lastBackPressTime = System.currentTimeMillis()
                Toast.makeText(
                    baseContext, R.string.click_again_to_exit,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Starts at 0, so the first back press never exits and always shows the toast.
     */
    private var lastBackPressTime: Long = 0

    private var screenStatusListener: ScreenStatusBroadcastReceiver.Listener =
        object : ScreenStatusBroadcastReceiver.Listener {

            override fun onScreenOff(context: Context, intent: Intent) {
                super.onScreenOff(context, intent)
                this@MainActivity.syncGuidePlayback(false)
            }

            override fun onScreenOn(context: Context, intent: Intent) {
                super.onScreenOn(context, intent)
                // Turning the screen on while it is locked leaves the guide paused, and
                // onUserPresent resumes it after unlock.
                if (!ScreenStatusBroadcastReceiver.isScreenLocked(this@MainActivity)) {
                    this@MainActivity.syncGuidePlayback(true)
                }
            }

            override fun onUserPresent(context: Context, intent: Intent) {
                super.onUserPresent(context, intent)
                this@MainActivity.syncGuidePlayback(true)
            }
        }

    private var onlineListener: OnlineDataManager.Listener =
        object : OnlineDataManager.Listener {

            // Online data loading only resumes guide playback, and syncGuidePlayback still
            // requires the guide to be visible.
            override fun onLoaded() {
                this@MainActivity.syncGuidePlayback(true)
            }
        }

    private fun refreshPremium() {
        val vipType = AppTimeUtils.getVipType()
        // Purchases are queried only when the stored VIP type equals 1 and the stored VIP time is
        // not negative. Other values skip the query.
        if (vipType == 1 && AppTimeUtils.getVipTime() >= 0) {
            billingManager.queryPurchases()
        }
    }
}
