// Stand-in for EasyPermissions (pub.devrel.easypermissions), whose support-library versions no
// registry serves: the same calls over the framework's runtime-permission methods. Where the
// framework says a rationale is due (after a denial), a request first shows the rationale in a
// dialog whose OK asks again.
package pub.devrel.easypermissions

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment as SupportFragment

object EasyPermissions {

    interface PermissionCallbacks : ActivityCompat.OnRequestPermissionsResultCallback {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)

        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    }

    /**
     * Unlike EasyPermissions, which returns true below Android 6.0, this always asks the
     * framework.
     */
    @JvmStatic
    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) =
        request(activity, rationale, perms) { activity.requestPermissions(perms, requestCode) }

    @JvmStatic
    fun requestPermissions(fragment: Fragment, rationale: String, requestCode: Int, vararg perms: String) =
        request(fragment.activity, rationale, perms) { fragment.requestPermissions(perms, requestCode) }

    @JvmStatic
    fun requestPermissions(fragment: SupportFragment, rationale: String, requestCode: Int, vararg perms: String) =
        request(fragment.activity!!, rationale, perms) { fragment.requestPermissions(perms, requestCode) }

    /**
     * EasyPermissions reports all as granted without asking when they are already held; this
     * always asks.
     */
    private fun request(activity: Activity, rationale: String, perms: Array<out String>, ask: () -> Unit) {
        if (perms.any { activity.shouldShowRequestPermissionRationale(it) }) {
            AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> ask() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            ask()
        }
    }

    /**
     * Denied, and the system no longer shows its request ("don't ask again").
     */
    @JvmStatic
    fun somePermissionPermanentlyDenied(activity: Activity, perms: List<String>): Boolean =
        perms.any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED && !activity.shouldShowRequestPermissionRationale(it) }

    @JvmStatic
    fun somePermissionPermanentlyDenied(fragment: Fragment, perms: List<String>): Boolean =
        somePermissionPermanentlyDenied(fragment.activity, perms)

    @JvmStatic
    fun somePermissionPermanentlyDenied(fragment: SupportFragment, perms: List<String>): Boolean =
        somePermissionPermanentlyDenied(fragment.activity!!, perms)

    /**
     * Splits the result into granted and denied permissions and tells each receiver of both lists
     * that are not empty.
     */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, vararg receivers: PermissionCallbacks) {
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        for (receiver in receivers) {
            if (granted.isNotEmpty()) receiver.onPermissionsGranted(requestCode, granted)
            if (denied.isNotEmpty()) receiver.onPermissionsDenied(requestCode, denied)
        }
    }
}
