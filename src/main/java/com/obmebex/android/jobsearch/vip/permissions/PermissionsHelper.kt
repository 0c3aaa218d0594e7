package com.obmebex.android.jobsearch.vip.permissions

import com.obmebex.android.jobsearch.IndeedLogger as Logger

/** Notes on which screen the VIP permissions were asked for again. */
class PermissionsHelper {
    fun onPermissionsRequested(screen: String) {
        // This logs the full required list, not only the permissions still missing.
        Logger.info("vip-permissions", "permissions requested from $screen: ${VipPermissions.required().joinToString()}")
    }
}
