/*
 * Tests MyGcmListenerService end to end against the stub servers. Most tests sign in as user 3 of
 * team 1 through TestServers.signIn, have another member post through the REST stub, and hand the
 * push it made to the service with TestServers.deliverPush, or build a push locally and deliver it
 * with push. Assertions then read the app's database through SqlManager, the notifications held by
 * the shadow NotificationManager, and the broadcasts sent on the Application. Handling runs on the
 * serial AsyncTask executor and on network threads, so tests wait with waitForJobs or
 * TestServers.waitFor before reading state.
 */
package com.lordalor.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;
import com.lordalor.ui.activities.BroadcastActivity;
import com.lordalor.ui.activities.ChatActivity;
import com.lordalor.ui.activities.HomeActivity;
import com.lordalor.ui.activities.LoginActivity;
import com.lordalor.ui.activities.NotificationActivity;
import com.lordalor.ui.activities.SettingsActivity;
import com.lordalor.utils.Broadcasts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM's part: each push (the REST stand-in's, where it makes one) is delivered as GCM does, by starting
 * MyGcmListenerService with a RECEIVE intent carrying the "message" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest
{
    /**
     * Ids under which the tests expect notifications: one shared by all chat messages, another for
     * broadcasts.
     */
    private static final int MESSAGES_NOTIFICATION = 101;
    private static final int BROADCAST_NOTIFICATION = 0;

    private Application mApp;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp()
    {
        // Runs before the Application is read, since reset clears the app's singletons and binds
        // ObserverService in the current Application.
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        // The shadow keeps every posted notification, so tests read them by id.
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void groupMessageIsStoredAndNotifiedWithTheGroupAndSender() throws Exception
    {
        signInUma();

        // Chat type 1 with chat id 1 is the General group; the returned server id is used below to
        // find the stored row.
        long id = TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Standup moved to 11");
        // User 3 is the signed-in user; the returned JSON is the message the push carried.
        JSONObject pushed = TestServers.deliverPush(3);
        // Waiting for the notification lets the asynchronous handling reach its last step before
        // the checks below.
        waitForNotification(MESSAGES_NOTIFICATION);
        // the server pushed it to each other member of General, not to the sender
        JSONArray pushes = TestServers.held("pushes");
        // Two members got the push, users 1 and 3 in the order the stub holds them; user 2, the
        // sender, is left out.
        assertEquals(2, pushes.length());
        assertEquals(1, pushes.getJSONObject(0).getLong("userId"));
        assertEquals(3, pushes.getJSONObject(1).getLong("userId"));

        SqlManager sqlManager = openDb();
        assertEquals("Standup moved to 11", sqlManager.getMessageWithId(id, 1, 1).simpleMessage);
        assertEquals(1, sqlManager.getUnreadMessageCount(1, 1));
        // The stored last-message time is the push's "created" value as sent.
        assertEquals(pushed.getString("created"), sqlManager.getLastMessageTimestamp(1, 1));
        sqlManager.closeDatabase();
        assertTrue(wasBroadcast(Broadcasts.ACTION_NEW_MESSAGE, 1, 1));

        Notification n = mNotifications.getNotification(MESSAGES_NOTIFICATION);
        assertEquals("General", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Adam: Standup moved to 11", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's saved Intent is what a tap would start: HomeActivity with the chat's
        // id and type as extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getLongExtra("chat_id", -1));
        assertEquals(1, tap.getIntExtra("chat_type", -1));
    }

    @Test
    public void messagesInSeveralChatsShowTheSummary() throws Exception
    {
        signInUma();

        adamWritesInGeneral("Standup moved to 11");
        TestServers.send("olivia@acme.test", "owner-pass", 2, 1, "Lunch?");
        TestServers.deliverPush(3);
        // The message notification already exists from the first message, so waiting for it would
        // return too early; waiting for the jobs covers the second push.
        waitForJobs();

        Notification n = mNotifications.getNotification(MESSAGES_NOTIFICATION);
        assertEquals(mApp.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 messages from 2 conversations.", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // With more than one conversation the tap carries chat id 0 rather than a single chat's
        // id.
        assertEquals(0, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("chat_id", -1));
    }

    @Test
    public void messageInAnUnknownGroupFetchesTheGroup() throws Exception
    {
        signInUma();
        // The user had been taken off General (system message); now a push says they are in it again
        SqlManager sqlManager = openDb();
        // Dropping group 1 locally makes the next message point at a group the device does not
        // know.
        sqlManager.removeChat(1, 1);
        sqlManager.closeDatabase();

        adamWritesInGeneral("Welcome back");

        // The new-chat broadcast for (1, 1) marks the group as fetched and stored; waitForJobs
        // then lets the message itself be processed.
        TestServers.waitFor("project_detail to store the group", () -> wasBroadcast(Broadcasts.ACTION_NEW_CHAT_STARTED, 1, 1));
        waitForJobs();
        sqlManager = openDb();
        Chat group = sqlManager.getGroupInfo(1);
        // Purpose and creator are not in the push, so they show that the group details came from
        // the server.
        assertEquals("Everyone at Acme", group.purpose);
        assertEquals(1, group.createdByUserId);
        assertTrue(sqlManager.doesChatExist(1, 1));
        assertEquals(1, sqlManager.getUnreadMessageCount(1, 1));
        sqlManager.closeDatabase();
        waitForNotification(MESSAGES_NOTIFICATION);
    }

    @Test
    public void messageFromAnUnknownColleagueFetchesThem() throws Exception
    {
        signInUma();
        SqlManager sqlManager = openDb();
        // The contact id has to be read before clearTeam empties the directory that holds it.
        long adamContactId = sqlManager.getUserProfile(2).contactId;
        // The team directory on this device does not know anybody yet
        sqlManager.clearTeam();
        sqlManager.closeDatabase();

        long id = TestServers.send("adam@acme.test", "admin-pass", 2, adamContactId, "Hi Uma");
        TestServers.deliverPush(3);

        TestServers.waitFor("verify_new_member to store Adam", () -> wasBroadcast(Broadcasts.ACTION_NEW_CHAT_STARTED, adamContactId, 2));
        waitForJobs();
        sqlManager = openDb();
        User adam = sqlManager.getUserFromContactId(adamContactId);
        // Id 2 and the last name come from the server's member record, since the push carries an
        // empty last name only in locally built pushes and the directory was cleared.
        assertEquals(2, adam.id);
        assertEquals("Adler", adam.lastName);
        assertTrue(sqlManager.doesChatExist(adamContactId, 2));
        assertEquals("Hi Uma", sqlManager.getMessageWithId(id, adamContactId, 2).simpleMessage);
        sqlManager.closeDatabase();
        waitForNotification(MESSAGES_NOTIFICATION);
        // In a contact chat the text is the bare message, while group notifications prefix the
        // sender's first name.
        assertEquals("Hi Uma", mNotifications.getNotification(MESSAGES_NOTIFICATION).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ownMessageIsStoredReadWithoutNotification() throws Exception
    {
        signInUma();

        // Built locally with sender 3, the signed-in user, so the service sees a message from this
        // user's other device.
        push(groupMessage(901, 3, "Uma", "Sent from my laptop"));
        waitForJobs();

        SqlManager sqlManager = openDb();
        assertEquals("Sent from my laptop", sqlManager.getMessageWithId(901, 1, 1).simpleMessage);
        // Its own message is stored as read: no unread count and no notification.
        assertEquals(0, sqlManager.getUnreadMessageCount(1, 1));
        sqlManager.closeDatabase();
        assertNull(mNotifications.getNotification(MESSAGES_NOTIFICATION));
    }

    @Test
    public void ownMessageInAContactChatNotStoredYetStoresTheChat() throws Exception
    {
        signInUma();

        // sent from Uma's laptop to a colleague this device does not know yet
        push(message(902, 3, "Uma", "Hi from my laptop").put("method", "new_contact_message").put("contact_id", 99).toString());
        waitForJobs();

        SqlManager sqlManager = openDb();
        assertTrue(sqlManager.doesChatExist(99, 2));
        assertEquals("Hi from my laptop", sqlManager.getMessageWithId(902, 99, 2).simpleMessage);
        sqlManager.closeDatabase();
    }

    @Test
    public void messageInTheChatOnScreenIsNotNotified() throws Exception
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.startChatActivity(1, 1);
        // Starts ChatActivity from the Intent HomeActivity produced for chat (1, 1), so that chat
        // is on screen when the message arrives.
        Robolectric.buildActivity(ChatActivity.class, shadowOf(homeActivity).getNextStartedActivity()).setup();

        adamWritesInGeneral("Seen right away");
        waitForJobs();

        SqlManager sqlManager = openDb();
        assertEquals(0, sqlManager.getUnreadMessageCount(1, 1));
        sqlManager.closeDatabase();
        assertNull(mNotifications.getNotification(MESSAGES_NOTIFICATION));
    }

    @Test
    public void messageInAMutedChatDoesNotNotifyAgain() throws Exception
    {
        signInUma();
        SqlManager sqlManager = openDb();
        // Mutes the contact chat checked below as chat 1 of type 2, leaving General unmuted.
        sqlManager.muteChat(1, 2, 1);
        sqlManager.closeDatabase();
        adamWritesInGeneral("Standup moved to 11");
        // General is not muted, so this message still posts the shared notification.
        waitForNotification(MESSAGES_NOTIFICATION);
        // The user swipes the notification away
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MESSAGES_NOTIFICATION);

        TestServers.send("olivia@acme.test", "owner-pass", 2, 1, "Lunch?");
        TestServers.deliverPush(3);
        waitForJobs();

        sqlManager = openDb();
        assertEquals(1, sqlManager.getUnreadMessageCount(1, 2));
        sqlManager.closeDatabase();
        assertNull(mNotifications.getNotification(MESSAGES_NOTIFICATION));
    }

    @Test
    public void contactMessagesAreNotNotifiedWhenTurnedOff() throws Exception
    {
        signInUma();
        NotificationActivity settings = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        settings.findViewById(R.id.llContactNotifications).performClick();
        // The click saves the setting asynchronously; chat (1, 2) turning muted shows it has been
        // applied.
        TestServers.waitFor("the contact chats to be muted", () -> isMuted(1, 2));
        SqlManager sqlManager = openDb();
        long adamContactId = sqlManager.getUserProfile(2).contactId;
        sqlManager.closeDatabase();

        // A contact chat that starts after the switch was turned off
        TestServers.send("adam@acme.test", "admin-pass", 2, adamContactId, "Hi Uma");
        TestServers.deliverPush(3);
        waitForJobs();

        sqlManager = openDb();
        // The chat did not exist before the switch, so this checks that a new contact chat starts
        // muted: stored and unread, but not notified.
        assertTrue(sqlManager.doesChatExist(adamContactId, 2));
        assertEquals(1, sqlManager.getUnreadMessageCount(adamContactId, 2));
        sqlManager.closeDatabase();
        assertNull(mNotifications.getNotification(MESSAGES_NOTIFICATION));
    }

    @Test
    public void broadcastIsNotifiedAndOpensBroadcasts() throws Exception
    {
        signInUma();

        // No wait follows, so the test expects the broadcast notification to be posted during
        // startCommand.
        push(broadcast(1, "Olivia Owens", "Office closed on Friday"));

        Notification n = mNotifications.getNotification(BROADCAST_NOTIFICATION);
        assertEquals("New broadcast from Olivia Owens", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Office closed on Friday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved Intents form a back stack; the last one, on top, opens BroadcastActivity.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(BroadcastActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    @Test
    public void broadcastIsNotNotifiedWhileBroadcastsAreOnScreen() throws Exception
    {
        signInUma();
        // With the broadcasts screen open, a new broadcast must not be notified.
        Robolectric.buildActivity(BroadcastActivity.class).setup();

        push(broadcast(1, "Olivia Owens", "Office closed on Friday"));

        assertNull(mNotifications.getNotification(BROADCAST_NOTIFICATION));
    }

    @Test
    public void broadcastIsNotNotifiedToARestrictedUser() throws Exception
    {
        // Signs in to team 2 as a restricted user, who must get no broadcast notification.
        TestServers.signIn("rita@globex.test", "restricted-pass", 2, "globex");

        push(broadcast(4, "Gina Gold", "Quarterly results are out"));

        assertNull(mNotifications.getNotification(BROADCAST_NOTIFICATION));
    }

    @Test
    public void deviceChangedSignsOutToLogin() throws Exception
    {
        // The three sign-out tests differ only in the push method passed here.
        assertSignedOutToLogin("device_changed");
    }

    @Test
    public void roleChangeSignsOutToLogin() throws Exception
    {
        assertSignedOutToLogin("org_role_change");
    }

    @Test
    public void statusChangeSignsOutToLogin() throws Exception
    {
        assertSignedOutToLogin("org_status_change");
    }

    // ------------------------------------------------------------------------------------------------------------

    private void assertSignedOutToLogin(String method) throws Exception
    {
        signInUma();
        // An open screen, so the test can check that the sign-out finishes it and starts
        // LoginActivity from it.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        push(new JSONObject().put("method", method).toString());
        // Runs the work the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        SqlManager sqlManager = openDb();
        // Credentials must be gone from both the database and the MyCreds singleton.
        assertNull(sqlManager.getCreds());
        sqlManager.closeDatabase();
        assertNull(MyCreds.getInstance(mApp));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void signInUma()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
    }

    /** Delivers a push as GCM does. */
    private void push(String message)
    {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("message", message);
        // Created then started with flags 0 and start id 1, the way deliverPush delivers the
        // stub's pushes.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Fields of a message push shared by group and contact messages; callers add the method and
     * the chat id.
     */
    private static JSONObject message(long id, long senderId, String firstName, String text) throws Exception
    {
        return new JSONObject()
                .put("id", id)
                .put("userId", senderId)
                .put("first_name", firstName)
                .put("last_name", "")
                .put("username", firstName.toLowerCase())
                .put("avatar", "")
                .put("description", text)
                .put("simpledescription", text)
                .put("created", "2016-06-01 09:00:00")
                .put("updated", "2016-06-01 09:00:00")
                .put("is_file", 0)
                .put("is_post", 0)
                .put("flag", 1)
                .put("mentionUserId", new JSONArray());
    }

    /** A message in General (group 1). */
    private static String groupMessage(long id, long senderId, String firstName, String text) throws Exception
    {
        return message(id, senderId, firstName, text)
                .put("method", "new_group_message")
                .put("project_id", 1)
                .put("project_title", "General")
                .toString();
    }

    /** Adam writes in General from his device: the server's push reaches Uma's */
    private static void adamWritesInGeneral(String text)
    {
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, text);
        TestServers.deliverPush(3);
    }

    private static String broadcast(long senderId, String name, String text) throws Exception
    {
        // jsonData is nested as a JSON string, not as an object, in the broadcast push.
        JSONObject jsonData = new JSONObject()
                .put("description", text)
                .put("userId", senderId)
                .put("name", name)
                .put("userName", name.toLowerCase())
                .put("updated", false);
        return new JSONObject().put("method", "broadcast").put("jsonData", jsonData.toString()).toString();
    }

    /** Waits until the message jobs queued so far (serial AsyncTasks) have run. */
    private static void waitForJobs()
    {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in order, so this marker runs only after
        // each job queued before it; waitFor idles the main looper meanwhile so jobs that post
        // back to it can finish.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestServers.waitFor("the message jobs", done::get);
    }

    private void waitForNotification(int id)
    {
        TestServers.waitFor("notification " + id, () -> mNotifications.getNotification(id) != null);
    }

    private boolean wasBroadcast(String action, long chatId, int chatType)
    {
        // Broadcasts carrying a Message match on its chat id and type; the others match on the
        // chat extras, whose -1 defaults match no chat used here.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents())
        {
            if (action.equals(intent.getAction()))
            {
                if (intent.hasExtra(Broadcasts.EXTRA_MESSAGE))
                {
                    Message m = intent.getParcelableExtra(Broadcasts.EXTRA_MESSAGE);
                    if (m.chatId == chatId && m.chatType == chatType)
                    {
                        return true;
                    }
                }

                else if (intent.getLongExtra(Broadcasts.EXTRA_CHAT_ID, -1) == chatId
                        && intent.getIntExtra(Broadcasts.EXTRA_CHAT_TYPE, -1) == chatType)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isMuted(long chatId, int chatType)
    {
        SqlManager sqlManager = openDb();
        boolean muted = sqlManager.isChatMute(chatId, chatType);
        sqlManager.closeDatabase();
        return muted;
    }

    private SqlManager openDb()
    {
        // SqlManager is a singleton; each openDb in these tests is paired with closeDatabase.
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        return sqlManager;
    }
}
