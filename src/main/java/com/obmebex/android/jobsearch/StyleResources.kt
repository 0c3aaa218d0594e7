package com.obmebex.android.jobsearch

/** Style resources the VIP lobby page looks up by name. */
object StyleResources {
    /**
     * The lobby page finds this field by name; keep it.
     */
    val alertDialogTheme: Int = R.style.AlertDialogTheme
}
