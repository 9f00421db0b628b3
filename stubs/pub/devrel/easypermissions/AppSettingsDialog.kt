// Stand-in for EasyPermissions' app-settings prompt (see EasyPermissions.kt): it opens the app's
// page in the system settings, where the user can grant what was permanently denied.
package pub.devrel.easypermissions

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment as SupportFragment

class AppSettingsDialog private constructor(private val activity: Activity) {

    fun show() {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }

    class Builder(private val activity: Activity) {
        constructor(fragment: Fragment) : this(fragment.activity)
        constructor(fragment: SupportFragment) : this(fragment.activity!!)

        fun build() = AppSettingsDialog(activity)
    }
}
