/*
 * Navigation arguments of the interview room: participant id, room URL and RSVP uuid, packed by
 * toBundle into a Bundle keyed by each property's name.
 */
package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import android.os.Bundle
import androidx.core.os.bundleOf

/** Safe Args of this package's VipInterviewRoomFragment (res/xml/nav_vip.xml). */
data class VipInterviewRoomFragmentArgs(val vipParticipantId: String, val vipInterviewRoomUrl: String, val vipRsvpUuid: String) {
    fun toBundle(): Bundle =
        bundleOf("vipParticipantId" to vipParticipantId, "vipInterviewRoomUrl" to vipInterviewRoomUrl, "vipRsvpUuid" to vipRsvpUuid)
}
