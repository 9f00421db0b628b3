// Stand-in for EasyPermissions' app-settings prompt (see EasyPermissions.kt): a dialog whose OK
// opens the app's page in the system settings, where the user can grant what was permanently denied.
package pub.devrel.easypermissions

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment as SupportFragment

class AppSettingsDialog private constructor(private val activity: Activity) {

    /**
     * EasyPermissions opens the settings for a result; this gets none back.
     */
    fun show() {
        AlertDialog.Builder(activity).setTitle("Permissions required")
            .setMessage("This app may not work correctly without the requested permissions. Open the app settings screen to change them.")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    class Builder(private val activity: Activity) {
        constructor(fragment: Fragment) : this(fragment.activity)
        constructor(fragment: SupportFragment) : this(fragment.activity!!)

        fun build() = AppSettingsDialog(activity)
    }
}
