/*
 * Schedules, detects and cancels one-shot alarms that deliver a broadcast to
 * LocalNotificationReceiver, each keyed by an integer request code. setNotification packs the
 * texts into intent extras and registers an RTC_WAKEUP alarm delayAmount seconds ahead.
 * existPendingIntent reports whether a PendingIntent for a code is registered, and cancel uses it
 * to stop both the alarm and that PendingIntent. All of them obtain the application context
 * through UnityPlayer.currentActivity.
 */
package com.dravetro.plugin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.util.Calendar

fun setNotification(
    requestCode: Int,
    title: String,
    message: String,
    delayAmount: Int,
    channelName: String): Boolean {
    Log.d("UnityBridge", "SetNotification : code = $requestCode : title = $title : message = $message : delayAmount = $delayAmount")

    // An existing PendingIntent for this code makes the call return false without rescheduling or
    // changing the texts.
    if (existPendingIntent(requestCode)) {
        return false
    }

    val context = getContext()
    val intent = Intent(context, LocalNotificationReceiver::class.java)
    intent.putExtra("MESSAGE", message)
    intent.putExtra("TITLE", title)
    intent.putExtra("REQUEST_CODE", requestCode)
    intent.putExtra("CHANNEL_NAME", channelName)

    // PendingIntent
    val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // Example: a delayAmount of 60 at 12:00:00 gives a trigger time of 12:01:00 wall clock; a time
    // already past fires at once.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = System.currentTimeMillis()
    calendar.add(Calendar.SECOND, delayAmount)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // On API 19 and later set() is inexact, so the system may deliver the alarm somewhat later
    // than the computed time.
    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)

    return true
}

fun existPendingIntent(requestCode : Int): Boolean {
    val context = getContext()
    // Extras take no part in PendingIntent matching, so an intent naming only the receiver finds
    // the one registered with the same request code.
    val intent = Intent(context, LocalNotificationReceiver::class.java)

    // FLAG_NO_CREATE yields null when no matching PendingIntent is registered
    val pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

    val exist = pIntent != null
    Log.d("UnityBridge", "requestCode : $requestCode , exist : $exist")
    return exist
}

fun getContext(): Context {
    return UnityPlayer.currentActivity.applicationContext
}

fun cancel(requestCode: Int) {
    if (!existPendingIntent(requestCode)) {
        return
    }

    val context = getContext()
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, LocalNotificationReceiver::class.java)

    // Matching rebuilds the registered PendingIntent; cancelling it as well makes later
    // existPendingIntent calls return false for this code.
    val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()

    Log.d("UnityBridge", "cancel requestCode: $requestCode")
}
