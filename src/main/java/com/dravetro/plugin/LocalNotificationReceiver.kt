/*
 * Receives the broadcast scheduled by setNotification and posts a notification built from its
 * TITLE, MESSAGE and REQUEST_CODE extras. On Android O and later it first creates the
 * high-importance "channel" if it is missing, naming it from CHANNEL_NAME. Tapping the
 * notification opens UnityPlayerActivity through a task back stack.
 */
package com.dravetro.plugin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.unity3d.player.UnityPlayerActivity

class LocalNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("TITLE")
        val message = intent.getStringExtra("MESSAGE")
        // The default of 1 applies when the extra is absent; the value becomes the notification
        // id, so a later notification with an equal code replaces the shown one.
        val requestCode = intent.getIntExtra("REQUEST_CODE", 1)

        Log.d("UnityBridge", "LocalNotification onReceive $title $message $requestCode ")

        // Notification
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, so CHANNEL_NAME is taken from the first broadcast that
        // gets here and ignored afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("channel") == null) {
            val channelName = intent.getStringExtra("CHANNEL_NAME")
            val mChannel = NotificationChannel("channel", channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(mChannel)
        }
        val builder = NotificationCompat.Builder(context, "channel")
        builder.setSmallIcon(R.drawable.notify_icon)
        builder.setContentTitle(title)
        // BigTextStyle lets a long message expand beyond the single line that the content text
        // shows collapsed.
        val big = NotificationCompat.BigTextStyle().bigText(message)
        builder.setStyle(big)
        builder.setContentText(message)

        val notificationIntent = Intent(context, UnityPlayerActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(UnityPlayerActivity::class.java)
        stackBuilder.addNextIntent(notificationIntent)
        // Request code 0 is shared by every notification, so all of them resolve to one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes; FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        notificationManager.notify(requestCode, builder.build())
    }
}
