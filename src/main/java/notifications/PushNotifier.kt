/*
 * Builds and posts a local notification from a Bundle, using the Context from Koin. The channel id
 * is looked up in PushChannel, with ReEngagement as the fallback. The channel is registered on
 * Android O and above. The tap intent carries the push's URL to MainActivity, and the notification
 * id comes from the channel, so each channel shows one notification at a time.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.MainActivity
import com.obmebex.android.jobsearch.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Shows a local push (bundle: title, text, url, channel_id) on its channel. Its tap opens MainActivity
 * with the push's URL, as a server push does.
 */
object PushNotifier : KoinComponent {
    fun showNotification(data: Bundle) {
        val context = get<Context>()
        // A missing or unknown channel_id falls back to ReEngagement.
        val channel = PushChannel.of(data.getString("channel_id")) ?: PushChannel.ReEngagement
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on; creating a channel that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channel.channelId, context.getString(channel.channelName), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(context, MainActivity::class.java)
            .setAction(BaseActivity.ACTION_NOTIFICATION)
            .putExtra(BaseActivity.EXTRA_URL, data.getString("url"))
        // The request code is the channel's ordinal, and FLAG_UPDATE_CURRENT puts the newest
        // push's URL into the existing PendingIntent for that channel. FLAG_IMMUTABLE is required
        // on Android 12 and above.
        val contentIntent = PendingIntent.getActivity(
            context, channel.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The text is set both as the collapsed line and as BigTextStyle, so the expanded
        // notification shows it in full. Auto-cancel removes the notification when it is tapped.
        val notification = NotificationCompat.Builder(context, channel.channelId)
            .setAutoCancel(true)
            .setContentTitle(data.getString("title"))
            .setContentText(data.getString("text"))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(contentIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(data.getString("text")))
            .build()
        // The id comes from the channel id, so a later push on the same channel replaces the
        // earlier notification.
        manager.notify(channel.channelId.hashCode(), notification)
    }
}
