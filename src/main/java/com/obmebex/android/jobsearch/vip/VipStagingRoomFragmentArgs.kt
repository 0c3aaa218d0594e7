/*
 * Navigation arguments of the staging room, put into a Bundle by toBundle under keys equal to the
 * property names.
 */
package com.obmebex.android.jobsearch.vip

import android.os.Bundle
import androidx.core.os.bundleOf

/** Safe Args of VipStagingRoomFragment (res/xml/nav_vip.xml). */
data class VipStagingRoomFragmentArgs(val vipStagingRoomParticipantId: String, val vipRsvpUuid: String) {
    fun toBundle(): Bundle = bundleOf("vipStagingRoomParticipantId" to vipStagingRoomParticipantId, "vipRsvpUuid" to vipRsvpUuid)
}
