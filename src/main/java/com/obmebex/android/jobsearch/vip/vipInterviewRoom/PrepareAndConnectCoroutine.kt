package com.obmebex.android.jobsearch.vip.vipInterviewRoom

import kotlinx.coroutines.CoroutineScope

// Coroutine launched while preparing and connecting to the room
internal class PrepareAndConnectCoroutine(
    private val fragment: VipInterviewRoomFragment,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Gets the page after the interview, the video room's access token and name from the backend and
     * joins the room (only with both); then signs in to the chat, whose conversation belongs to the
     * room.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val participantId = fragment.participantId
        val (roomName, nextUrl) = fragment.callViewModel.fetchRoom(participantId)
        fragment.nextUrl = nextUrl
        val accessToken = fragment.callViewModel.fetchAccessToken(participantId)
        if (accessToken.isNotBlank() && roomName.isNotBlank()) {
            fragment.connectToRoom(accessToken, roomName)
        }
        val chatToken = fragment.chatViewModel.fetchToken(fragment.chatViewModel.tokenRequest())
        if (chatToken.isNotBlank()) {
            fragment.createConversationsClient(chatToken)
        }
    }
}
