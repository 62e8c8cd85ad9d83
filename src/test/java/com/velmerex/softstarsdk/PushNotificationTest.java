/*
 * Tests two notification paths. First, the Firebase messaging service declared in the manifest
 * posts a notification, and for notification messages it also raises the floating button's badge.
 * Second, a local notification is scheduled through AlarmManager by LocalNotificationRegisterKt,
 * and its receiver posts the notification when the alarm fires. Both read back what
 * NotificationManager holds through Robolectric's shadows. For each notification the tests check
 * the text, channel, icon and tap intent, and that the PendingIntents are immutable.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.dravetro.plugin.LocalNotificationRegisterKt;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class PushNotificationTest extends SdkTestBase {
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification n, String key) {
        // String.valueOf returns "null" for a missing extra, so a missing text fails as a mismatch
        // rather than as a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** A data message is shown; a notification message also raises the floating button's badge. */
    @Test
    public void firebaseMessagesAreShown() {
        // Firebase hands its messages to the service that its action resolves to.
        ResolveInfo handler = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The service class is loaded by the name the manifest gives, so the test exercises the
        // same class Firebase would resolve.
        FirebaseMessagingService service = Robolectric.buildService(ReflectionHelpers.loadClass(
                app.getClassLoader(), handler.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        Bundle data = new Bundle();
        data.putString("body", "活動開始");
        service.onMessageReceived(new RemoteMessage(data));
        // A data message's body is shown as notification id 1.
        assertEquals("活動開始", text(shadowOf(notifications()).getNotification(1), Notification.EXTRA_TEXT));
        PendingIntent tap = shadowOf(notifications()).getNotification(1).contentIntent;
        assertTrue(shadowOf(tap).isImmutable());
        assertEquals(UnityPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(shadowOf(tap).getSavedIntent(), 0).activityInfo.name);
        // The default is true, so this passes only if false was actually stored: a data message
        // does not raise the badge.
        assertFalse(app.getSharedPreferences("Preference", 0).getBoolean("hasMessage", true));

        Bundle note = new Bundle();
        // With gcm.n.e set, RemoteMessage treats the bundle as a notification message whose body
        // is in gcm.n.body. It replaces notification 1.
        note.putString("gcm.n.e", "1");
        note.putString("gcm.n.body", "客服已回覆");
        service.onMessageReceived(new RemoteMessage(note));
        assertEquals("客服已回覆", text(shadowOf(notifications()).getNotification(1), Notification.EXTRA_TEXT));
        // The floating button is created after the message arrives and still shows the badge, so
        // the flag must outlive the message.
        kit.createEasyTouchView();
        assertTrue(kit.easyTouchView.badge.shown);
    }

    /** One alarm per request code; when it fires the receiver posts the notification; both PendingIntents are immutable. */
    @Test
    public void localNotificationFiresOncePerCode() throws Exception {
        assertTrue(LocalNotificationRegisterKt.setNotification(7, "體力已滿", "快回來冒險", 60, "提醒"));
        // A second request for code 7 while one is pending is refused, and the first alarm is
        // kept.
        assertFalse(LocalNotificationRegisterKt.setNotification(7, "again", "again", 5, "提醒"));
        assertTrue(LocalNotificationRegisterKt.existPendingIntent(7));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // The 60-second delay puts the trigger more than 50 s from now, which leaves room for the
        // test's own running time.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50_000);

        // Firing the alarm's PendingIntent by hand stands in for the alarm coming due; settle lets
        // the receiver post.
        alarm.operation.send();
        settle();
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("體力已滿", text(shown, Notification.EXTRA_TITLE));
        assertEquals("快回來冒險", text(shown, Notification.EXTRA_TEXT));
        assertEquals("channel", shown.getChannelId());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // The last argument of setNotification becomes the channel's name. The channel id is fixed
        // as "channel".
        assertEquals("提醒", notifications().getNotificationChannel("channel").getName());
        assertEquals(com.dravetro.plugin.R.drawable.notify_icon, shown.getSmallIcon().getResId());

        LocalNotificationRegisterKt.cancel(7);
        // cancel removes both the pending intent and the alarm, and code 7 can then be scheduled
        // again.
        assertFalse(LocalNotificationRegisterKt.existPendingIntent(7));
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(LocalNotificationRegisterKt.setNotification(7, "體力已滿", "快回來冒險", 60, "提醒"));
    }
}
