/*
 * Turns incoming Firebase messages into a system notification that opens the Unity player
 * activity. onMessageReceived posts one notification from the data payload's body and another from
 * the notification payload. For the notification payload it also sets hasMessage in the shared
 * Preference file. showNotification builds both notifications the same way under one fixed id.
 */
package com.velmerex.softstarsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

public class SDKFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned only when a notification payload arrives.
     */
    public SharedPreferences preferences;

    public void showNotification(String message) {
        Intent i = new Intent(this, UnityPlayerActivity.class);
        // With CLEAR_TOP, tapping the notification closes any activities above an existing Unity
        // activity instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; FLAG_ONE_SHOT
        // lets this intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String applicationName = "";
        ApplicationInfo applicationInfo = getApplicationInfo();
        // Apps without a label resource fall back to the plain label text.
        if (applicationInfo.labelRes == 0) {
            applicationName = applicationInfo.nonLocalizedLabel.toString();
        } else {
            applicationName = getString(applicationInfo.labelRes);
        }
        String channelId = "channel-01";

        // The icon is looked up by name; getIdentifier returns 0 if icon_notification is absent.
        int resourceId = this.getResources().getIdentifier("icon_notification", "drawable", this.getPackageName());


        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Channel Name";
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(resourceId)
                .setContentTitle(applicationName)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        // The fixed id 1 makes each new notification replace the one before it.
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Firebase delivers notification payloads here only while the app is in the foreground. A
        // message carrying both payloads is shown twice in a row, and the second notification
        // replaces the first.
        if (remoteMessage.getData().size() > 0) {
            showNotification(remoteMessage.getData().get("body"));
        }

        if (remoteMessage.getNotification() != null) {
            preferences = getSharedPreferences("Preference", MODE_PRIVATE);
            preferences.edit().putBoolean("hasMessage", true).apply();
            showNotification(remoteMessage.getNotification().getBody());
        }
    }

}
