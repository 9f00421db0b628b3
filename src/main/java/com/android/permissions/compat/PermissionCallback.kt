package com.android.permissions.compat

import android.support.v4.app.ActivityCompat

/**
 * The host's side of a permission request.
 */
interface PermissionCallback : ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * As an OnRequestPermissionsResultCallback, the host also receives the raw result.
     */
    fun onPermissionsGranted(type: Int, permissions: List<String>)

    fun onPermissionsDenied(type: Int, deniedPermissions: List<String>)
}
