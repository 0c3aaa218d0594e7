/*
 * Packs the interview room's navigation arguments into a Bundle.
 */
package com.obmebex.android.jobsearch.vip

import android.os.Bundle
import androidx.core.os.bundleOf

/** Safe Args of (this package's) VipInterviewRoomFragment (res/xml/nav_vip.xml). */
data class VipInterviewRoomFragmentArgs(val vipInterviewRoomUrl: String, val vipRsvpUuid: String, val vipParticipantId: String) {
    /**
     * Each key is the property's own name.
     */
    fun toBundle(): Bundle =
        bundleOf("vipInterviewRoomUrl" to vipInterviewRoomUrl, "vipRsvpUuid" to vipRsvpUuid, "vipParticipantId" to vipParticipantId)
}
