/*
 * Each of the three overrides hands its arguments, unchanged, to the same-named method of the
 * wrapped callback, and when that callback is null every event is dropped.
 */
package com.android.permissions.compat

import pub.devrel.easypermissions.EasyPermissions

/**
 * Forwards EasyPermissions callbacks to a [PermissionCallback].
 *
 * @param callback the [PermissionCallback] instance
 */
class PermissionCallbackAdapter(private val callback: PermissionCallback?) : EasyPermissions.PermissionCallbacks {
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        callback?.onPermissionsGranted(requestCode, perms)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        callback?.onPermissionsDenied(requestCode, perms)
    }

    /**
     * Array<String?> mirrors the signature this override must match, and it is passed on without
     * filtering nulls.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        callback?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
