/*
 * Tests the notification settings screen, reached from SettingsActivity while signed in as a
 * regular member of team 1. Each test opens NotificationActivity through the settings row and
 * toggles the main switch or rows. It then checks the checkboxes, the flags SPManager keeps, the
 * mute state of the two seeded chats in the local database and the last mass-mute broadcast sent
 * to Home. Muting is written asynchronously, so the tests poll the database through
 * TestServers.waitFor.
 */
package com.lordalor.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Switch;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.utils.Broadcasts;
import com.lordalor.utils.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest
{
    private Application mApp;
    /**
     * Built once per test; openNotifications taps its row each time, so a second call opens a
     * fresh screen that reads the saved state.
     */
    private SettingsActivity mSettings;

    @Before
    public void signIn()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        mSettings = Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup().get();
    }

    private NotificationActivity openNotifications()
    {
        // Robolectric only records the start, so the recorded intent is used to build the
        // notifications activity.
        SettingsActivityTest.clickRow(mSettings, R.string.label_notification);
        return Robolectric.buildActivity(NotificationActivity.class, shadowOf(mSettings).getNextStartedActivity())
                .setup().get();
    }

    /**
     * The database is opened and closed around each lookup, so repeated polling never leaves it
     * open.
     */
    private boolean isMuted(long chatId, int chatType)
    {
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        boolean muted = sqlManager.isChatMute(chatId, chatType);
        sqlManager.closeDatabase();
        return muted;
    }

    /** The last mass-mute broadcast Home is told, as {isMuted, chatType}. */
    private Object[] lastMassMute()
    {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Scans the recorded broadcasts from newest to oldest and returns the first mass-mute one,
        // or null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (Broadcasts.ACTION_MASS_MUTE_TOGGLE.equals(sent.get(i).getAction()))
            {
                // The extras default to false and 0 when they are missing.
                return new Object[]{sent.get(i).getBooleanExtra(Broadcasts.EXTRA_IS_MUTED, false),
                        sent.get(i).getIntExtra(Broadcasts.EXTRA_CHAT_TYPE, 0)};
            }
        }
        return null;
    }

    @Test
    public void turningAllOffMutesEveryChatTellsHomeAndIsKept()
    {
        NotificationActivity notifications = openNotifications();
        Switch all = (Switch) notifications.findViewById(R.id.swAction);
        assertTrue(all.isChecked());

        // Turning the main switch off clears and disables each category checkbox and turns every
        // SPManager flag off.
        all.performClick();

        CheckBox groups = (CheckBox) notifications.findViewById(R.id.cbGroupNotification);
        assertFalse(groups.isChecked());
        assertFalse(groups.isEnabled());
        SPManager spManager = SPManager.getInstance(mApp);
        assertFalse(spManager.isPushNotificationOn() || spManager.isNotificationToneOn()
                || spManager.isGroupNotificationOn() || spManager.isContactNotificationOn());
        // Both seeded chats with id 1, of types 1 and 2, must become muted.
        TestServers.waitFor("every chat muted", () -> isMuted(1, 1) && isMuted(1, 2));
        assertEquals(true, lastMassMute()[0]);
        // The all-off case sends chat type 9, unlike the 2 sent by the contacts row.
        assertEquals(9, lastMassMute()[1]);

        // The reopened screen shows the saved off state with its checkboxes disabled.
        NotificationActivity reopened = openNotifications();
        assertFalse(((Switch) reopened.findViewById(R.id.swAction)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.cbContactNotification)).isEnabled());
    }

    @Test
    public void theContactsRowMutesContactChatsOnlyAndTheToneRowIsKept()
    {
        NotificationActivity notifications = openNotifications();

        // Each row click toggles its checkbox, and idling runs the work the click posted.
        notifications.findViewById(R.id.llContactNotifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        notifications.findViewById(R.id.llConversationTones).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((CheckBox) notifications.findViewById(R.id.cbContactNotification)).isChecked());
        assertFalse(((CheckBox) notifications.findViewById(R.id.cbNotificationTones)).isChecked());
        SPManager spManager = SPManager.getInstance(mApp);
        assertFalse(spManager.isContactNotificationOn());
        assertFalse(spManager.isNotificationToneOn());
        // Group notifications stay on, because only the contact and tone rows were toggled.
        assertTrue(spManager.isGroupNotificationOn());
        TestServers.waitFor("the contact chat muted", () -> isMuted(1, 2));
        // Only the type 2 chat is muted; the type 1 chat is left as it was.
        assertFalse(isMuted(1, 1));
        assertEquals(true, lastMassMute()[0]);
        assertEquals(2, lastMassMute()[1]);
    }
}
