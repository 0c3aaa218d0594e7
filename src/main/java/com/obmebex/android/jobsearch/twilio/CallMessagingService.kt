package com.obmebex.android.jobsearch.twilio

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice

/**
 * Receives the FCM pushes Twilio Voice sends for a call and hands them to Voice: an invite rings
 * through IncomingCallNotificationService ("ACTION_INCOMING_CALL"), a cancelled invite stops it
 * ("ACTION_CANCEL_CALL"). The notification id is the call sid's hash, so an invite and its cancel share it.
 */
class CallMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Voice parses the push data and calls back with either an invite or a cancelled invite.
        Voice.handleMessage(this, message.data, object : MessageListener {
            override fun onCallInvite(callInvite: CallInvite) = startCallService("ACTION_INCOMING_CALL", callInvite.callSid, callInvite)

            // The exception is not used. The cancel carries no invite; only the shared
            // notification id ties it to the ringing call.
            override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) =
                startCallService("ACTION_CANCEL_CALL", cancelledCallInvite.callSid, null)
        })
    }

    private fun startCallService(action: String, callSid: String, callInvite: CallInvite?) {
        // The same sid always gives the same id. Different sids can share a hash, and then their
        // ids are equal too.
        startService(Intent(this, IncomingCallNotificationService::class.java).setAction(action)
            .putExtra("INCOMING_CALL_INVITE", callInvite).putExtra("INCOMING_CALL_NOTIFICATION_ID", callSid.hashCode()))
    }
}
