package com.lordalor.gcm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lordalor.TestServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part: it sends BOOT_COMPLETED after a restart, and fires the alarms the app set.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest
{
    private Application mApp;
    private NotificationManager mNotificationManager;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        // Uma is user 3 in the seed; team 1 is acme.
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        // An unread message in General, notified before the restart
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Standup moved to 11");
        // Adam's message to General (chat 1, type 1) makes the server push to the other members;
        // user 3's push is the one delivered here.
        TestServers.deliverPush(3);
        // 101 is the id the app posts chat message notifications under.
        TestServers.waitFor("the message notification", () -> shadowOf(mNotificationManager).getNotification(101) != null);
    }

    @Test
    public void bootArmsThePingAndPostsTheUnreadMessagesAgain()
    {
        // The restart took the notification away
        mNotificationManager.cancelAll();

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receiver's main-looper work before the alarm and notification are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The notification is posted again from the stored unread state, since the original was
        // cancelled above.
        Notification n = shadowOf(mNotificationManager).getNotification(101);
        assertEquals("General", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Adam: Standup moved to 11", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmPingsThroughGcm()
    {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Firing an alarm sends its PendingIntent. The ping is then detected by the
        // "AlarmReceiver" entry under the "lordalor" log tag, and it is waited for because it may
        // come after the fire returns.
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());

        TestServers.waitFor("the GCM ping", () -> ShadowLog.getLogsForTag("lordalor").stream()
                .anyMatch((log) -> "AlarmReceiver".equals(log.msg)));
    }
}
