package com.obmebex.android.jobsearch.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import com.obmebex.android.jobsearch.R

/** The app's notification channels: [id] is the channel id, [idValue] the tag its notifications carry. */
enum class NotificationChannelId(val id: String, @StringRes private val nameRes: Int, private val importance: Int) {
    IncomingVoiceCall("incoming_voice_call", R.string.notification_channel_incoming_voice_call, NotificationManager.IMPORTANCE_HIGH);

    /**
     * For example, IncomingVoiceCall gives "incoming_voice_call-notification". This is not the
     * channel id.
     */
    val idValue: String get() = "$id-notification"

    companion object {
        /** Creates every channel (API 26+): a notification on a channel that doesn't exist is dropped. */
        @JvmStatic
        fun createChannels(context: Context) {
            // Channels exist only from API 26 (O). Below it this returns at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java)
            // This may run on every start: creating a channel with an id that already exists does
            // not add a second one.
            values().forEach { manager.createNotificationChannel(NotificationChannel(it.id, context.getString(it.nameRes), it.importance)) }
        }
    }
}
