/*
 * Receives GCM push messages and shows each one as a notification that opens MainActivity with the
 * message's URL. It also keeps the stored registration ID in step with GCM. A new ID is saved
 * through IndeedGCMManager and then reported to the server. Unregistering stores an empty ID.
 */
package com.obmebex.android.jobsearch;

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

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Handles the incoming GCM messages, registration/unregistration events.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

  private static final String TAG = "Indeed/GCMIntentService";


  public GCMIntentService() {
    // Uses the same sender ID that IndeedGCMManager registers with.
    super(IndeedGCMManager.SENDER_ID);
  }
  
  @Override
  protected void onMessage(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    
    String title = extras.getString("title");
    String text = extras.getString("text");
    String tickerText = extras.getString("ticker_text");
    String url = extras.getString("url");
    // A missing or non-numeric notification_id makes parseInt throw a NumberFormatException.
    int id = Integer.parseInt(extras.getString("notification_id"));

    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.setAction(IndeedGCMManager.NOTIFICATION_ACTION);
    notificationIntent.putExtra(IndeedGCMManager.INTENT_URL, url);
    
    // The notification's id is its request code, so each notification keeps its own URL.
    PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    
    IndeedLogger.debug(TAG, "Displaying notification: " + title);
    
    Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
    int smallIcon;
    // Honeycomb and later get a dedicated status-bar icon, while older versions reuse the app
    // icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      smallIcon = R.drawable.ic_stat_notify;
    } else {
      smallIcon = R.drawable.icon;
    }
    
    Notification notification = new NotificationCompat.Builder(context)
      .setAutoCancel(true)
      .setContentTitle(title)
      .setContentText(text)
      .setTicker(tickerText)
      .setLargeIcon(largeIcon)
      .setSmallIcon(smallIcon)
      .setContentIntent(contentIntent)
      .setDefaults(Notification.DEFAULT_VIBRATE)
      .build();
    
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A message that reuses an id replaces the notification already shown with that id, and
    // FLAG_UPDATE_CURRENT swaps in the new URL.
    mNotificationManager.notify(id, notification);
  }
  
  /**
   * Errors are ignored, so nothing is stored or retried here.
   */
  @Override
  protected void onError(Context context, String errorId) {
  }
  
  @Override
  protected void onRegistered(Context context, String regId) {
    IndeedGCMManager.saveRegistrationId(regId, context);
    // Posts only when the device is flagged as registered with Indeed; otherwise it does nothing.
    IndeedGCMManager.sendRegIdToIndeed(context);
  }
  
  @Override
  protected void onUnregistered(Context context, String regId) {
    IndeedGCMManager.saveRegistrationId("", context);
  }
}
