/*
 * Handles GCM callbacks. A message carrying a numeric notification_id is logged as a
 * MESSAGE_RECEIVED event and shown as a system notification. Tapping the notification opens
 * MainActivity with the message's url, and dismissing it broadcasts to
 * NotificationDismissedReceiver. Payload keys outside a fixed ignore set are copied into the log
 * event and into both intents. A new registration ID is stored through IndeedGCMManager and then
 * sent to the server, unregistration stores an empty ID, and errors are only logged.
 */
package com.obmebex.android.jobsearch.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.common.collect.ImmutableSet;
import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.android.jobsearch.MainActivity;
import com.obmebex.android.jobsearch.NotificationDismissedReceiver;
import com.obmebex.android.jobsearch.R;
import com.obmebex.android.jobsearch.log.RpcLogMessage;
import com.obmebex.android.jobsearch.AppUtils;

import java.util.Set;

/**
 * Handles server -> client messages from GCM
 */
public class IndeedGCMIntentService extends GCMBaseIntentService
{
    /**
     * These keys are either used for the notification's own fields or added by GCM itself. Every
     * other extra is forwarded, and that includes notification_id.
     */
    private static final Set<String> KEYS_TO_IGNORE = ImmutableSet.of(
            "title", "text", "ticker_text", "url", "collapse_key", "from");

    public IndeedGCMIntentService()
    {
        // This is the same sender ID string that IndeedGCMManager passes to GCMRegistrar.register.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // An intent without extras gives null here, and the message is then dropped silently.
        final Bundle data = intent.getExtras();

        if (data != null)
        {
            String title = data.getString("title");
            String text = data.getString("text");
            String tickerText = data.getString("ticker_text");
            String url = data.getString("url");

            // Get the notification ID
            String notificationIdStr = data.getString("notification_id");

            // The notification_id is required to show the notification
            if (!TextUtils.isEmpty(notificationIdStr))
            {
                final int id;

                // A non-numeric or out-of-int-range id such as "abc" or "99999999999" is logged
                // and the message is dropped. In that case no MESSAGE_RECEIVED event is sent and
                // nothing is shown.
                try
                {
                    id = Integer.parseInt(notificationIdStr);
                }
                catch (NumberFormatException e)
                {
                    IndeedLogger.error("Indeed/IndeedGCMIntentService", "Bad notification_id: " + notificationIdStr, e);
                    return;
                }

                // Log the event
                CookieSyncManager.createInstance(context);

                // The builder starts with devid. The loop below adds the remaining payload keys
                // before send().
                final RpcLogMessage.Builder msgReceivedRpcLogMsg =
                        new RpcLogMessage.Builder(this, RpcLogMessage.Type.MESSAGE_RECEIVED)
                                .parameter("devid", AppUtils.getDeviceId(context));

                // Create the deleteIntent to call NotificationDismissedReceiver
                final Intent deleteIntent = new Intent(this, NotificationDismissedReceiver.class);

                // Create the notificationIntent
                final Intent notificationIntent = new Intent(context, MainActivity.class)
                        .setAction("com.obmebex.android.jobsearch.GCM")

                        // This will be handled by MainActivity
                        .putExtra("url", url);

                // The payload key "url" is in KEYS_TO_IGNORE, so the url extra set above is not
                // overwritten here. Bundle.getString returns null for any value that is not a
                // String.
                for (final String key : data.keySet()) {
                    if (!KEYS_TO_IGNORE.contains(key)) {
                        msgReceivedRpcLogMsg.parameter(key, data.getString(key));
                        deleteIntent.putExtra(key, data.getString(key));
                        notificationIntent.putExtra(key, data.getString(key));
                    }
                }

                // Log the MESSAGE_RECEIVED event
                msgReceivedRpcLogMsg.send();

                // Create the pendingNotificationIntent to start MainActivity; the notification's id
                // is its request code, so each notification keeps its own intents
                final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                        context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Create the pendingDeleteNotificationIntent to call NotificationDismissedReceiver
                final PendingIntent pendingDeleteNotificationIntent = PendingIntent.getBroadcast(
                        context, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Display the notification
                IndeedLogger.debug("Indeed/IndeedGCMIntentService", "Displaying notification: " + title);

                // The app icon is decoded as the large icon, and it is separate from the small
                // status-bar icon chosen below.
                final Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

                final int iconId;
                // From Honeycomb on, the dedicated status-bar drawable is used. Older releases
                // reuse the app icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconId = R.drawable.ic_stat_notify;
                } else {
                    iconId = R.drawable.icon;
                }

                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                // Auto-cancel removes the notification when it is tapped. BigTextStyle shows the
                // full text when the notification is expanded.
                final Notification notification = notificationBuilder
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(tickerText)
                        .setLargeIcon(iconBitmap)
                        .setSmallIcon(iconId)
                        .setContentIntent(pendingNotificationIntent)
                        .setDeleteIntent(pendingDeleteNotificationIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .build();
                final NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

                // A later message with the same id replaces this notification. Because the id is
                // also the request code, FLAG_UPDATE_CURRENT replaces the extras of both pending
                // intents too.
                notificationManager.notify(id, notification);
            }
        }
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        // Only a log entry is made. No retry or state change happens here.
        IndeedLogger.error("Indeed/IndeedGCMIntentService", "onError was called with errorId=" + errorId);
    }

    /**
     * sendRegIdToIndeed sends nothing unless isDeviceRegisteredWithIndeed is true. Its outcome is
     * recorded in the regIdUpdateFailed preference.
     */
    @Override
    protected void onRegistered(Context context, String regId)
    {
        // Save the registration_id to app preferences
        IndeedGCMManager.saveRegistrationId(regId, context);

        // Send the registration_id to the server
        IndeedGCMManager.sendRegIdToIndeed(context);
    }

    @Override
    protected void onUnregistered(Context context, String regId)
    {
        // Mark the app as not registered (by saving a blank string)
        IndeedGCMManager.saveRegistrationId("", context);
    }
}
