/*
 * Each call returns a new EasyPermissionsAdapter behind PermissionGateway.
 */
package com.android.permissions.compat

object PermissionFactory {
    @JvmStatic
    fun create(): PermissionGateway = EasyPermissionsAdapter()
}
