/*
 * Checks and requests runtime permissions for a host that is passed as Any. The platform's result
 * arrives through handleRequestPermissionsResult together with the host's PermissionCallback.
 */
package com.android.permissions.compat

import android.content.Context

/**
 * Runtime permissions for an Activity or a Fragment (the host).
 */
interface PermissionGateway {
    fun hasPermissions(context: Context, vararg permissions: String): Boolean

    fun requestPermissions(context: Any, rationale: String, requestCode: Int, vararg perms: String)

    fun somePermissionPermanentlyDenied(context: Any, vararg deniedPermissions: String): Boolean

    fun openAppSettingsDialog(context: Any)

    fun handleRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, callback: PermissionCallback?)
}
