/*
 * Implements PermissionGateway on top of the EasyPermissions library, accepting the permission
 * host as Any and dispatching on whether it is an Activity, a framework Fragment or a support
 * Fragment. Result handling runs through handleRequestPermissionsResult, which wraps the caller's
 * callback in PermissionCallbackAdapter so library events reach it.
 */
package com.android.permissions.compat

import android.app.Activity
import android.app.Fragment
import android.content.Context
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import android.support.v4.app.Fragment as SupportFragment

/**
 * Simple integration adapter for upstream framework.
 */
class EasyPermissionsAdapter : PermissionGateway {

    override fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        return EasyPermissions.hasPermissions(context, *permissions)
    }

    override fun requestPermissions(
        context: Any,
        rationale: String,
        requestCode: Int,
        vararg perms: String
    ) {
        // Each branch smart-casts context so the matching library overload is chosen at compile
        // time; any other type makes the request a silent no-op.
        if (context is Activity) {
            EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
        } else if (context is Fragment) {
            EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
        } else if (context is SupportFragment) {
            EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
        }
    }

    override fun somePermissionPermanentlyDenied(
        context: Any,
        vararg deniedPermissions: String
    ): Boolean {
        // Unsupported host types report false, meaning no permanent denial.
        return if (context is Activity) {
            // asList wraps the vararg array as a List, the type this library call takes.
            EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        } else if (context is Fragment) {
            EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        } else if (context is SupportFragment) {
            EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        } else {
            false
        }
    }

    override fun openAppSettingsDialog(context: Any) {
        val builder =
            if (context is Activity) {
                AppSettingsDialog.Builder(context)
            } else if (context is Fragment) {
                AppSettingsDialog.Builder(context)
            } else if (context is SupportFragment) {
                AppSettingsDialog.Builder(context)
            } else {
                // Unlike the other methods, an unsupported host fails loudly here.
                throw IllegalStateException("Unknown object: $context")
            }
        builder.build().show()
    }

    override fun handleRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        callback: PermissionCallback?
    ) {
        // A null callback is allowed; the adapter then drops every event.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, PermissionCallbackAdapter(callback))
    }
}
