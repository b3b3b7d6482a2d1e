package com.lordalor.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.MyCreds;
import com.lordalor.ui.fragments.TeamFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Before
    public void cleanState()
    {
        TestServers.reset();
    }

    @Test
    public void chatListShowsTheSeedChatsAndFollowsANewMessage()
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        RecyclerView chats = activity.findViewById(R.id.rvChats);
        TestServers.waitFor("the chat rows", () -> row(chats, "General") != null && row(chats, "Uma Usher") != null);

        // The list is ordered by latest message, so Uma's chat is first until Adam writes.
        assertEquals("Uma Usher", text(chats.getChildAt(0), R.id.tvTitle));
        assertEquals("You: Ping me if you need anything.", text(row(chats, "Uma Usher"), R.id.tvMessage));
        assertEquals("Uma Usher: Hello all <3", text(row(chats, "General"), R.id.tvMessage));
        // The unread badge is hidden when the count is zero.
        assertFalse(row(chats, "General").findViewById(R.id.tvUnreadCount).isShown());

        // Adam writes in General: the push arrives, the row moves up with the message and one unread
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Lunch at noon?");
        TestServers.deliverPush(1);
        TestServers.waitFor("the new message in the list",
                () -> "Adam Adler: Lunch at noon?".equals(text(row(chats, "General"), R.id.tvMessage)));

        // The new message moves General to the top.
        assertEquals("General", text(chats.getChildAt(0), R.id.tvTitle));
        assertEquals("1", text(row(chats, "General"), R.id.tvUnreadCount));
        assertTrue(row(chats, "General").findViewById(R.id.tvUnreadCount).isShown());
    }

    @Test
    public void aChatReadAndAnsweredShowsSoBackOnHome()
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        RecyclerView chats = controller.get().findViewById(R.id.rvChats);
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Who took my red stapler?");
        TestServers.deliverPush(3);
        TestServers.waitFor("the unread message", () -> "1".equals(text(row(chats, "General"), R.id.tvUnreadCount)));

        row(chats, "General").performClick();
        // Home is paused and stopped as it would be under the chat, so the restart below runs its
        // return path, which must refresh the row.
        controller.pause().stop();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        chat.etMessage.setText("It was in room 2");
        chat.ivSend.performClick();
        SqlManager sqlManager = SqlManager.getInstance(chat);
        // Done means the local database shows no unread messages and nothing pending for General;
        // the database is opened and closed around each poll.
        TestServers.waitFor("the chat read and the message sent", () -> {
            sqlManager.openDatabase();
            boolean done = sqlManager.getUnreadMessageCount(1, 1) == 0
                    && sqlManager.getPendingMessagesForChat(1, 1).isEmpty();
            sqlManager.closeDatabase();
            return done;
        });
        chat.finish();
        controller.restart().start().resume();
        // Runs the refresh work home posts on resume before the row is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(row(chats, "General").findViewById(R.id.tvUnreadCount).isShown());
        assertEquals("You: It was in room 2", text(row(chats, "General"), R.id.tvMessage));
    }

    @Test
    public void toolbarSearchFiltersTheShownTab()
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        RecyclerView chats = activity.findViewById(R.id.rvChats);
        TestServers.waitFor("the chat rows", () -> row(chats, "Uma Usher") != null);
        // The menu is inflated after setup, so the search item may not exist at first.
        TestServers.waitFor("the toolbar menu", () -> activity.toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // The query has a leading space and upper case yet still matches "General", so the filter
        // trims and ignores case.
        search.setQuery(" GEN", false);
        TestServers.waitFor("the filtered list", () -> row(chats, "Uma Usher") == null);

        assertNotNull(row(chats, "General"));
    }

    @Test
    public void tappingAColleagueOpensTheirChat()
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        activity.mTabLayout.getChildAt(1).performClick();
        RecyclerView team = activity.findViewById(R.id.rvOrgTeam);
        TestServers.waitFor("the team rows", () -> teamRow(team, "Uma Usher") != null);

        teamRow(team, "Uma Usher").performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getLongExtra("chat_id", 0));
        // Uma's chat also has id 1; an id names a chat only together with its type (1 for a group
        // like General, 2 for this colleague).
        assertEquals(2, next.getIntExtra("chat_type", 0));
    }

    @Test
    public void chatExtrasOpenTheirChatAndChatIdZeroJustShowsTheList()
    {
        Intent tap = TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme")
                .putExtra("chat_id", 1L).putExtra("chat_type", 1);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getLongExtra("chat_id", 0));
        assertEquals(1, next.getIntExtra("chat_type", 0));

        // Switches to the team tab first, so the return to tab 0 below is visible.
        activity.mTabLayout.getChildAt(1).performClick();
        // A chat_id of 0 starts no activity and only brings the chat list back.
        activity.onNewIntent(new Intent(activity, HomeActivity.class).putExtra("chat_id", 0L).putExtra("chat_type", 0));

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void aCreatedGroupOpensItsChat()
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");

        shadowOf(activity).clickMenuItem(R.id.action_create_group);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateEditGroupActivity.class.getName(), create.getComponent().getClassName());
        // Plays back what the create screen returns on success; home must open the new group's
        // chat from it.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().putExtra("chat_id", 2L).putExtra("chat_type", 1));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getLongExtra("chat_id", 0));
        assertEquals(1, next.getIntExtra("chat_type", 0));
    }

    @Test
    public void inviteNeedsAValidEmailAndAddsTheMemberOnTheServer() throws Exception
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        assertTrue(activity.fabAddMember.isShown());

        activity.fabAddMember.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.etEmail);
        Button invite = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // An address without a dot after the at sign keeps Invite disabled, and nothing reaches
        // the server.
        email.setText("newbie@acme");
        assertFalse(invite.isEnabled());
        assertFalse(teamEmails().contains("\"newbie@acme\""));

        email.setText("newbie@acme.test");
        assertTrue(invite.isEnabled());
        invite.performClick();
        TestServers.waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("An invitation has been sent to newbie@acme.test.", ShadowToast.getTextOfLatestToast());
        assertTrue(teamEmails().contains("\"newbie@acme.test\""));
    }

    @Test
    public void onlyOwnersAndAdminsCanInvite()
    {
        HomeActivity activity = openHome("uma@acme.test", "user-pass");

        assertFalse(activity.fabAddMember.isShown());
    }

    @Test
    public void removalFromAGroupTakesItOffTheList() throws Exception
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        RecyclerView chats = activity.findViewById(R.id.rvChats);
        TestServers.waitFor("the chat rows", () -> row(chats, "General") != null);

        // What a group admin's device writes to the removed user
        JSONObject removed = new JSONObject().put("action", 3).put("project_id", 1).put("project_title", "General")
                .put("timestamp", System.currentTimeMillis());
        put(TestServers.sFirebaseUrl + "/acme/users/1/systemMessage/removed.json", removed.toString());

        TestServers.waitFor("General to leave the list", () -> row(chats, "General") == null);
        assertNotNull(row(chats, "Uma Usher"));
    }

    @Test
    public void systemMessagesFromBeforeTheFirstSignInAreNotReplayed() throws Exception
    {
        // olivia was once taken off General, then added again, before this device signed in
        JSONObject removed = new JSONObject().put("action", 3).put("project_id", 1).put("project_title", "General")
                .put("timestamp", System.currentTimeMillis() - 60000);
        put(TestServers.sFirebaseUrl + "/acme/users/1/systemMessage/removed.json", removed.toString());

        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        SqlManager sqlManager = SqlManager.getInstance(activity);
        // A non-zero stored time shows the app has read its inbox; the group must still exist
        // afterwards, so the old removal was skipped.
        TestServers.waitFor("the newest system message's time stored", () -> {
            sqlManager.openDatabase();
            long stored = sqlManager.getLastSystemTimestamp();
            sqlManager.closeDatabase();
            return stored != 0;
        });
        shadowOf(Looper.getMainLooper()).idle();

        sqlManager.openDatabase();
        assertTrue(sqlManager.doesChatExist(1, 1));
        sqlManager.closeDatabase();
    }

    @Test
    public void joiningAGroupPutsItOnTheList() throws Exception
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        RecyclerView chats = activity.findViewById(R.id.rvChats);
        TestServers.waitFor("the chat rows", () -> row(chats, "General") != null);
        // this device does not hold the group yet
        SqlManager sqlManager = SqlManager.getInstance(activity);
        sqlManager.openDatabase();
        // Removing the local copy makes the join message the only way the group can come back; the
        // last message shown proves its history came from the server.
        sqlManager.removeChat(1, 1);
        sqlManager.closeDatabase();

        JSONObject joined = new JSONObject().put("action", 1).put("project_id", 1).put("project_title", "General")
                .put("timestamp", System.currentTimeMillis());
        put(TestServers.sFirebaseUrl + "/acme/users/1/systemMessage/joined.json", joined.toString());

        TestServers.waitFor("General on the list", () -> row(chats, "General") != null);
        assertEquals("Uma Usher: Hello all <3", text(row(chats, "General"), R.id.tvMessage));
    }

    @Test
    public void pullToRefreshWorksAgainAfterANetworkError()
    {
        HomeActivity activity = openHome("olivia@acme.test", "owner-pass");
        activity.mTabLayout.getChildAt(1).performClick();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        Fragment page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
        View refresh = page.getView().findViewById(R.id.swipeRefreshLayout);
        TestServers.waitFor("the team list", refresh::isEnabled);

        // a refresh that goes out and fails on the network
        ((TeamFragment) page).onRefresh();
        assertFalse(refresh.isEnabled());
        ((TeamFragment) page).onErrorResponse(new VolleyError());

        assertTrue(refresh.isEnabled());
    }

    private static HomeActivity openHome(String email, String password)
    {
        Intent home = TestServers.signIn(email, password, 1, "acme");
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    private static String text(View row, int id)
    {
        // A missing row gives null text, so wait conditions can poll before rows exist.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String title)
    {
        return rowWith(list, R.id.tvTitle, title);
    }

    private static View teamRow(RecyclerView list, String name)
    {
        return rowWith(list, R.id.tvName, name);
    }

    private static View rowWith(RecyclerView list, int id, String value)
    {
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (value.equals(text(list.getChildAt(i), id)))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The team's members as the server holds them, seen by the signed-in user */
    private static String teamEmails()
    {
        MyCreds creds = MyCreds.getInstance(RuntimeEnvironment.getApplication());
        JSONArray users = TestServers.api("{\"method\":\"team_list\",\"team\":\"acme\",\"tokenId\":\"" + creds.mTokenId
                + "\",\"userId\":\"" + creds.mUserId + "\"}").optJSONArray("users");
        StringBuilder emails = new StringBuilder();
        for (int i = 0; i < users.length(); i++)
        {
            emails.append('"').append(users.optJSONObject(i).optString("email")).append("\" ");
        }
        return emails.toString();
    }

    private static void put(String url, String json) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))
        {
            writer.write(json);
        }
        // A failed write fails the test here instead of letting a later wait time out.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
