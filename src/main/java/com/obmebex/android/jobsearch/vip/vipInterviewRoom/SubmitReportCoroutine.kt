package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched from the view content when an issue report is submitted
internal class SubmitReportCoroutine(
    private val fragment: VipInterviewRoomFragment,
    private val reportText: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sends the report with the participant and the room link to the backend.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The room link comes from the arguments' vipInterviewRoomUrl key, and it is null when the
        // arguments or the key are absent.
        fragment.callViewModel.submitReport(fragment.participantId, reportText, fragment.arguments?.getString("vipInterviewRoomUrl"))
    }
}
