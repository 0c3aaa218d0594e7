/*
 * Shows and clears the notification and screen for an incoming call, driven by the action string
 * of each intent that starts this service. An incoming call posts a foreground notification on
 * Android O and later, with Decline and Answer actions. It also opens VoiceActivity directly while
 * the app is in the foreground. Decline comes back to this service as ACTION_REJECT, while Answer
 * opens VoiceActivity straight away. Every path passes the same two extras, INCOMING_CALL_INVITE
 * and INCOMING_CALL_NOTIFICATION_ID, and each reject, accept or cancel first removes the
 * foreground notification.
 */
package com.obmebex.android.jobsearch.twilio

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import common.CallerIdFormatter
import com.obmebex.android.jobsearch.R
import com.twilio.voice.CallInvite

class IncomingCallNotificationService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // An intent with no action does nothing, but the start command still returns normally.
        intent.action?.let {
            val callInvite = intent.getParcelableExtra<CallInvite>("INCOMING_CALL_INVITE")
            // A missing id falls back to 0, which then serves as both the notification id and the
            // PendingIntent request code.
            val notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)
            // Actions other than these four are ignored without logging.
            when (it) {
                "ACTION_REJECT" -> rejectCall(callInvite)
                "ACTION_ACCEPT" -> acceptCall(callInvite, notificationId)
                "ACTION_INCOMING_CALL" -> showIncomingCall(callInvite, notificationId)
                "ACTION_CANCEL_CALL" -> cancelCall(intent)
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it, so a
        // stale invite is never redelivered.
        return START_NOT_STICKY
    }

    private fun cancelCall(intent: Intent) {
        stopForegroundNotification()
        // Re-sends the received intent, action and extras unchanged, to in-process receivers
        // registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * With a null invite, only the notification is removed and nothing is sent to reject the call.
     */
    private fun rejectCall(callInvite: CallInvite?) {
        stopForegroundNotification()
        callInvite?.reject(applicationContext)
    }

    private fun acceptCall(callInvite: CallInvite?, notificationId: Int) {
        stopForegroundNotification()
        Intent(this, VoiceActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a Service context, and CLEAR_TASK
            // drops any existing VoiceActivity task so the accepted call opens fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }.also {
            it.putExtra("INCOMING_CALL_INVITE", callInvite)
            it.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            it.action = "ACTION_ACCEPT"
            startActivity(it)
        }
    }

    /**
     * Below Android O no notification is posted here, so the activity launch is the only way the
     * call appears.
     */
    private fun showIncomingCall(callInvite: CallInvite?, notificationId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setCallInProgressNotification(callInvite, notificationId)
        }
        launchIncomingCallActivity(callInvite, notificationId)
    }

    private fun stopForegroundNotification() {
        // Leaves the foreground state and removes its notification, but does not stop the service
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun launchIncomingCallActivity(callInvite: CallInvite?, notificationId: Int) {
        // On Android 10 and later with the app in the background, the full-screen intent of the
        // notification built below is what brings up the call screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isAppInForeground()) {
            // We cannot start an Activity from the background on Android 10 and above.
            return
        }
        val intent = Intent(this, VoiceActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.action = "ACTION_INCOMING_CALL"
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        intent.putExtra("INCOMING_CALL_INVITE", callInvite)
        startActivity(intent)
    }

    private fun isAppInForeground(): Boolean {
        // STARTED or RESUMED means at least one activity of the process is visible.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun setCallInProgressNotification(callInvite: CallInvite?, notificationId: Int) {
        // When the app is visible, the call screen is opened right after this, so a low-importance
        // notification avoids a second heads-up alert. In the background, high importance lets the
        // full-screen intent show.
        if (isAppInForeground()) {
            Log.i(TAG, "setCallInProgressNotification - app is visible.")
            startForeground(notificationId, buildInProgressNotification(callInvite, notificationId, NotificationManager.IMPORTANCE_LOW))
        } else {
            Log.i(TAG, "setCallInProgressNotification - app is NOT visible.")
            startForeground(notificationId, buildInProgressNotification(callInvite, notificationId, NotificationManager.IMPORTANCE_HIGH))
        }
    }

    private fun buildInProgressNotification(callInvite: CallInvite?, notificationId: Int, channelImportance: Int): Notification {
        // Add incoming call id to the intent
        val intent = Intent(this, VoiceActivity::class.java).apply {
            // Only CLEAR_TASK is set here because this intent is wrapped in a PendingIntent rather
            // than started from the service.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            putExtra("INCOMING_CALL_INVITE", callInvite)
            action = "ACTION_INCOMING_CALL_NOTIFICATION"
        }
        // Using notificationId as the request code keeps PendingIntents for different calls apart.
        // FLAG_IMMUTABLE stops the extras from being changed by the sender.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
        val extras = Bundle()
        // When the invite is null, CALL_SID is stored as null.
        extras.putString("CALL_SID", callInvite?.callSid)
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildCallNotification(
                callInvite = callInvite,
                body = getString(R.string.c2c_notification_body),
                content = pendingIntent,
                extras = extras,
                notificationId = notificationId,
                channelId = createCallChannel(channelImportance)
            )
        } else {
            // This older Builder constructor takes no channel id, which is only acceptable before
            // Android O.
            @Suppress("DEPRECATION")
            NotificationCompat.Builder(this).apply {
                setSmallIcon(R.drawable.app_widget_indeed_icon_12x17)
                setContentTitle(getString(R.string.c2c_notification_title, CallerIdFormatter.format(callInvite?.from)))
                setContentText(getString(R.string.c2c_notification_body))
                setAutoCancel(true)
                setExtras(extras)
                setContentIntent(pendingIntent)
                setGroup("call_app_notification")
                setCategory(NotificationCompat.CATEGORY_CALL)
                setColor(Color.rgb(214, 10, 37))
            }.build()
        }
        return notification
    }

    /**
     * Builds the O+ notification: the Decline action targets this service, the Answer action
     * targets VoiceActivity, and the content intent doubles as a high-priority full-screen intent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun buildCallNotification(
        body: String,
        content: PendingIntent,
        extras: Bundle,
        callInvite: CallInvite?,
        notificationId: Int,
        channelId: String
    ): Notification {
        // Create the notification shown in the notification drawer
        // Create an intent to handle call rejection
        val rejectIntent = Intent(applicationContext, IncomingCallNotificationService::class.java).apply {
            action = "ACTION_REJECT"
            putExtra("INCOMING_CALL_INVITE", callInvite)
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        }
        // Shares its request code with the accept PendingIntent, but one is a service and the
        // other an activity, so they do not replace each other.
        val rejectPendingIntent = PendingIntent.getService(
            applicationContext,
            notificationId,
            rejectIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Create an intent to handle call answer
        val acceptIntent = Intent(applicationContext, VoiceActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            action = "ACTION_ACCEPT"
            putExtra("INCOMING_CALL_INVITE", callInvite)
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        }
        val acceptPendingIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            acceptIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // Auto-cancel clears the notification when its content is tapped. The reject and accept
        // paths clear it separately through stopForeground.
        return Notification.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.app_widget_indeed_icon_12x17)
            .setContentTitle(getString(R.string.c2c_notification_title, CallerIdFormatter.format(callInvite?.from)))
            .setContentText(body)
            .setCategory(Notification.CATEGORY_CALL)
            .setExtras(extras)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_idl_minus_24, getString(R.string.c2c_notification_decline), rejectPendingIntent)
            .addAction(R.drawable.ic_idl_phone_24, getString(R.string.c2c_notification_answer), acceptPendingIntent)
            .setFullScreenIntent(content, true)
            .build()
    }

    /**
     * Maps IMPORTANCE_LOW to one fixed channel and every other value to a second, high-importance
     * channel; it returns that channel's id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createCallChannel(channelImportance: Int): String {
        val callChannelId: String
        val callChannel: NotificationChannel
        if (channelImportance == NotificationManager.IMPORTANCE_LOW) {
            // Create a low importance channel for when the call is in progress
            callChannelId = "notification-channel-low-importance"
            val importance = NotificationManager.IMPORTANCE_LOW
            callChannel = NotificationChannel(
                callChannelId,
                getString(R.string.push_primer_allow_notifications),
                importance
            )
        } else {
            // Make sound and vibrate when a call is received
            callChannelId = "notification-channel-high-importance"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Both channels share the same user-visible name, so in system settings they differ
            // only by importance.
            callChannel = NotificationChannel(
                callChannelId,
                getString(R.string.push_primer_allow_notifications), importance
            )
        }
        callChannel.lightColor = Color.GREEN
        // On a secure lock screen, the call details are hidden until the device is unlocked.
        callChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(callChannel)
        return callChannel.id
    }

    companion object {
        private val TAG = IncomingCallNotificationService::class.java.simpleName
    }
}
