package com.obmebex.android.jobsearch.vip

import com.obmebex.android.jobsearch.R

/** Destinations of the VIP screens in the launch activity's nav graph (res/xml/nav_vip.xml). */
object VipNavIds {
    /**
     * A generated resource id; it can change between builds, so it must not be persisted.
     */
    val VIP_STAGING_ROOM: Int = R.id.vipStagingRoomFragment
}
