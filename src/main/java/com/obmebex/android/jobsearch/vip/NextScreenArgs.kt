package com.obmebex.android.jobsearch.vip

import android.os.Bundle
import androidx.core.os.bundleOf

/** Safe Args of the screen after the interview, VipSurveyFragment (res/xml/nav_vip.xml). */
data class NextScreenArgs(val vipParticipantId: String?, val vipNextUrl: String = "", val vipRsvpUuid: String = "") {
    /**
     * Keys must match VipSurveyFragment's nav argument names. A null participant id is stored as
     * null.
     */
    fun toBundle(): Bundle = bundleOf("vipParticipantId" to vipParticipantId, "vipNextUrl" to vipNextUrl, "vipRsvpUuid" to vipRsvpUuid)
}
