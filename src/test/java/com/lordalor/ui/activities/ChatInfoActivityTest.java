/*
 * Robolectric tests of ChatInfoActivity's tabs, its participant list and group removal and
 * deletion, run against test servers reset before each test. Setup keeps user 1's token and the id
 * of a second group, Design, which has one more member. Each test then signs the device in, opens
 * the screen with a chat read from SqlManager, and acts on its views and dialogs. Changes from
 * other devices are played through the kept token and writeFirebase. Results are read back from
 * the server's member list, Firebase system messages and the visible rows.
 */
package com.lordalor.ui.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.ui.fragments.MediaListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatInfoActivityTest
{
    private Application mApp;
    /**
     * Token from GroupTests.login for user 1, kept for calls the tests make on that account's
     * behalf outside the screen.
     */
    private String mOliviasToken;
    // "Design": Olivia (group admin) and Uma, made on Olivia's other device before the test's user signs in
    private long mDesignId;

    @Before
    public void makeTheDesignGroup()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        mOliviasToken = GroupTests.login("olivia@acme.test", "owner-pass", "acme");
        // optLong yields 0 when the answer has no id, so a failed create shows up in later checks
        // rather than here.
        mDesignId = GroupTests.as("acme", mOliviasToken, 1, "project_create",
                "\"title\":\"Design\",\"description\":\"Logos\"").optLong("id");
        // Member id 3 is the account whose system messages are read at users/3, so Design starts
        // with two participants.
        GroupTests.as("acme", mOliviasToken, 1, "invite_member", "\"project_id\":" + mDesignId + ",\"members\":\"3\"");
    }

    @Test
    public void showsMediaAndParticipantTabsForAGroup()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        // Chat 1 of type 1, opened on tab 1: the group General on its participants tab.
        ChatInfoActivity activity = openChatInfo(1, 1, 1);

        assertEquals("General", activity.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("MEDIA", "PARTICIPANTS"), texts(activity.mTabLayout));
        assertEquals(View.VISIBLE, activity.fabAdd.getVisibility());
        View list = activity.findViewById(R.id.rvParticipants);
        // The participants are filled in after the screen opens, hence the wait for all three
        // rows.
        TestServers.waitFor("the participants", () -> names(list).size() == 3);
        assertEquals(Arrays.asList("Adam Adler", "Olivia Owens", "Uma Usher"), names(list));
        // Admins are the rows whose tvAdmin badge is visible.
        assertEquals(Arrays.asList("Adam Adler", "Olivia Owens"), admins(list));
    }

    @Test
    public void showsOnlyTheMediaForAContactChat()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        // Type 2 with tab 0 opens a contact chat, which shows a lone MediaListFragment in
        // content_frame instead of tabs.
        ChatInfoActivity activity = openChatInfo(1, 2, 0);

        assertEquals("Media", activity.toolbar.getTitle().toString());
        assertEquals(View.GONE, activity.mTabLayout.getVisibility());
        assertEquals(View.GONE, activity.mViewPager.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MediaListFragment);
    }

    @Test
    public void toolbarSearchFiltersTheShownTab()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(1, 1, 1);
        View list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 3);

        // Here the search item comes from the toolbar's own menu, which setup() built.
        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Uma", false);
        shadowOf(Looper.getMainLooper()).idle();

        // The query narrows the participants tab, the one shown because tab 1 was selected.
        assertEquals(Arrays.asList("Uma Usher"), names(list));
    }

    @Test
    public void addsParticipants() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);
        View list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 2);

        activity.fabAdd.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup team = dialog.findViewById(R.id.rvOrgTeam);
        TestServers.waitFor("the colleagues to pick from", () -> team.getChildCount() > 0);
        // Only one colleague is offered, because the other two accounts already belong to Design.
        assertEquals(Arrays.asList("Adam Adler"), texts(team));
        team.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServers.waitFor("Adam in the list", () -> names(list).contains("Adam Adler"));

        // Three members on the server: the two from setup plus the one just added.
        assertEquals(3, members().length());
        // The added user (id 2) gets action 1 with the group id and a created value equal to the
        // one project_detail reports.
        JSONObject joined = GroupTests.lastSystemMessage("acme/users/2/systemMessage");
        assertEquals(1, joined.optInt("action"));
        assertEquals(mDesignId, joined.optLong("project_id"));
        assertEquals(GroupTests.api(mApp, "project_detail", "\"project_id\":" + mDesignId).optJSONObject("detail")
                .optString("created"), joined.optString("created"));
        // Each existing member, ids 1 and 3, gets action 2, whose users_data is a JSON array
        // string listing the added user first.
        for (int userId : new int[]{1, 3})
        {
            JSONObject added = GroupTests.lastSystemMessage("acme/users/" + userId + "/systemMessage");
            assertEquals(2, added.optInt("action"));
            assertEquals(2, new JSONArray(added.optString("users_data")).getJSONObject(0).getLong("userId"));
        }
        // The group's info node in Firebase must list three participants as well.
        assertEquals(3, GroupTests.waitForFirebase("acme/groups/" + mDesignId + "/groupInfo")
                .optJSONArray("participants").length());
    }

    @Test
    public void removesAParticipant() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);
        ViewGroup list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 2);

        // A long press opens the row's actions dialog, and item 0 removes the user.
        row(list, "Uma Usher").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestServers.waitFor("Uma off the list", () -> names(list).equals(Arrays.asList("Olivia Owens")));

        assertEquals(1, members().length());
        // The removed user, id 3, gets action 3, the same action that closes that user's screen in
        // closesWhenTheUserIsRemovedFromTheGroup.
        assertEquals(3, GroupTests.lastSystemMessage("acme/users/3/systemMessage").optInt("action"));
        JSONObject left = GroupTests.lastSystemMessage("acme/users/1/systemMessage");
        // The member who stays gets action 4, whose users_data is a single JSON object, not an
        // array as for additions.
        assertEquals(4, left.optInt("action"));
        assertEquals(3, new JSONObject(left.optString("users_data")).getLong("userId"));
    }

    @Test
    public void removesAParticipantWhoWentOffTheListMeanwhile()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);
        ViewGroup list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 2);
        row(list, "Uma Usher").performLongClick();
        // The dialog is kept open and answered only after the list has changed underneath it.
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();

        // meanwhile on Olivia's other device: Uma removed (which tells this one), then invited again
        GroupTests.as("acme", mOliviasToken, 1, "delete_member", "\"project_id\":" + mDesignId + ",\"member_id\":3");
        GroupTests.writeFirebase("acme/users/1/systemMessage/a", "{\"action\":4,\"project_id\":" + mDesignId
                + ",\"project_title\":\"Design\",\"users_data\":\"{\\\"userId\\\":3}\",\"timestamp\":"
                + System.currentTimeMillis() + "}");
        TestServers.waitFor("Uma off the list", () -> names(list).equals(Arrays.asList("Olivia Owens")));
        // Invited again, so the user is a member once more when the stale dialog is answered.
        GroupTests.as("acme", mOliviasToken, 1, "invite_member", "\"project_id\":" + mDesignId + ",\"members\":\"3\"");
        // Answering the old dialog still removes the user it was opened for, though that row is
        // gone: user 3 gets action 3 and the server ends with one member.
        shadowOf(actions).clickOnItem(0);

        assertEquals(3, GroupTests.lastSystemMessage("acme/users/3/systemMessage").optInt("action"));
        assertEquals(1, members().length());
    }

    @Test
    public void aRemovalAnsweredAfterTheScreenClosedStillTellsTheRemovedMember()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        // Built with a controller instead of openChatInfo so the test can pause, stop and destroy
        // the screen.
        ActivityController<ChatInfoActivity> screen = Robolectric.buildActivity(ChatInfoActivity.class,
                chatInfo(mDesignId, 1, 1)).setup();
        ViewGroup list = screen.get().findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 2);

        row(list, "Uma Usher").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Olivia leaves before the answer comes
        screen.pause().stop().destroy();

        // The removal still completes and notifies user 3 after the activity has been destroyed.
        assertEquals(3, GroupTests.lastSystemMessage("acme/users/3/systemMessage").optInt("action"));
        assertEquals(1, members().length());
    }

    @Test
    public void offersRemovalOnlyToGroupAdminsForOthersOutsideGeneral()
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity general = openChatInfo(1, 1, 1);
        ViewGroup generalList = general.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(generalList).size() == 3);
        ChatInfoActivity design = openChatInfo(mDesignId, 1, 1);
        ViewGroup designList = design.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(designList).size() == 2);
        // Clears dialogs left from opening both screens, so a null below means neither long press
        // opened one.
        ShadowAlertDialog.reset();

        // Long-pressing another member in General (chat 1), then one's own row in Design; neither
        // may offer removal.
        row(generalList, "Uma Usher").performLongClick();
        row(designList, "Olivia Owens").performLongClick();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offersNoRemovalToAMemberWhoIsNotAGroupAdmin()
    {
        // Adds user 2 to Design so the non-admin signed-in user has someone else to long-press.
        GroupTests.as("acme", mOliviasToken, 1, "invite_member", "\"project_id\":" + mDesignId + ",\"members\":\"2\"");
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);
        ViewGroup list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 3);
        ShadowAlertDialog.reset();

        row(list, "Adam Adler").performLongClick();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void followsParticipantsAddedAndRemovedByOthers()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);
        View list = activity.findViewById(R.id.rvParticipants);
        TestServers.waitFor("the participants", () -> names(list).size() == 2);

        // what Olivia's app writes to Uma when she adds Adam, and then removes him
        GroupTests.writeFirebase("acme/users/3/systemMessage/a", "{\"action\":2,\"project_id\":" + mDesignId
                + ",\"project_title\":\"Design\",\"users_data\":\"[{\\\"userId\\\":2,\\\"first_name\\\":\\\"Adam\\\","
                + "\\\"last_name\\\":\\\"Adler\\\",\\\"username\\\":\\\"adam\\\"}]\",\"timestamp\":"
                + System.currentTimeMillis() + "}");
        // Action 2 with a users_data array adds the listed user, named from that array.
        TestServers.waitFor("Adam in the list", () -> names(list).contains("Adam Adler"));
        // A different key, b, so this message does not overwrite the first; action 4 with a single
        // object removes that user.
        GroupTests.writeFirebase("acme/users/3/systemMessage/b", "{\"action\":4,\"project_id\":" + mDesignId
                + ",\"project_title\":\"Design\",\"users_data\":\"{\\\"userId\\\":2,\\\"first_name\\\":\\\"Adam\\\","
                + "\\\"last_name\\\":\\\"Adler\\\"}\",\"timestamp\":" + System.currentTimeMillis() + "}");
        TestServers.waitFor("Adam off the list", () -> !names(list).contains("Adam Adler"));
        // Only the two original members remain, in name order.
        assertEquals(Arrays.asList("Olivia Owens", "Uma Usher"), names(list));
    }

    @Test
    public void closesWhenTheUserIsRemovedFromTheGroup()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 0);

        // Action 3 for this group, sent to the signed-in user 3, must bring up the removal alert.
        GroupTests.writeFirebase("acme/users/3/systemMessage/a", "{\"action\":3,\"project_id\":" + mDesignId
                + ",\"project_title\":\"Design\",\"timestamp\":" + System.currentTimeMillis() + "}");

        assertClosesWith(activity, "You have been removed from this group");
    }

    @Test
    public void aDeletedGroupClosesOnEveryMembersScreen()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(mDesignId, 1, 1);

        // Olivia, the group's admin, deletes it from her chat screen
        JSONObject deleted = GroupTests.as("acme", mOliviasToken, 1, "delete_project", "\"project_id\":" + mDesignId);
        assertEquals("Success", deleted.optString("status"));

        // The other member's screen closes with the deletion alert, without any action taken on
        // this device.
        assertClosesWith(activity, "This group has been deleted");
        // Afterwards the server no longer knows the group.
        assertEquals("Failure", GroupTests.api(mApp, "project_detail", "\"project_id\":" + mDesignId).optString("status"));
        // The deleter's own system messages end with action 5 for this group.
        JSONObject olivias = GroupTests.lastSystemMessage("acme/users/1/systemMessage");
        assertEquals(5, olivias.optInt("action"));
        assertEquals(mDesignId, olivias.optLong("project_id"));
    }

    @Test
    public void onlyAGroupAdminDeletesAGroupAndNeverGeneral()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");

        // A member who is not Design's admin is refused the deletion.
        assertEquals("Failure", GroupTests.api(mApp, "delete_project", "\"project_id\":" + mDesignId)
                .optString("status"));
        // Even the admin is refused the deletion of General, chat 1.
        assertEquals("Failure", GroupTests.as("acme", mOliviasToken, 1, "delete_project", "\"project_id\":1")
                .optString("status"));
        assertEquals("Success", GroupTests.api(mApp, "project_detail", "\"project_id\":" + mDesignId)
                .optString("status"));
        assertEquals("Success", GroupTests.api(mApp, "project_detail", "\"project_id\":1").optString("status"));
        // User 3 has no system messages at all, so neither refused deletion notified the members.
        assertEquals(0, GroupTests.systemMessages("acme/users/3/systemMessage").length());
    }

    /** Opens chat info as the chat screen does: the chat as stored, with its participants, and the tab to show */
    private ChatInfoActivity openChatInfo(long chatId, int chatType, int selectedTab)
    {
        return Robolectric.buildActivity(ChatInfoActivity.class, chatInfo(chatId, chatType, selectedTab)).setup().get();
    }

    private Intent chatInfo(long chatId, int chatType, int selectedTab)
    {
        SqlManager manager = SqlManager.getInstance(mApp);
        manager.openDatabase();
        Chat chat = manager.getChatWLM(chatId, chatType);
        // Only chats of type 1 load stored participants; other chats are passed without them.
        if (chatType == 1)
        {
            chat.participantList = manager.getGroupParticipants(chatId);
        }
        manager.closeDatabase();
        Intent intent = new Intent(mApp, ChatInfoActivity.class);
        intent.putExtra("chat", chat);
        intent.putExtra("selectedTab", selectedTab);
        return intent;
    }

    private void assertClosesWith(ChatInfoActivity activity, String message)
    {
        // Waits until the latest alert has exactly this message, since an earlier alert may still
        // be the latest at first.
        TestServers.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The screen must finish with result code 411 set for its caller.
        assertEquals(411, shadowOf(activity).getResultCode());
    }

    private JSONArray members()
    {
        // Design's member list as the server answers it to the device's signed-in user.
        return GroupTests.api(mApp, "project_member_list", "\"project_id\":" + mDesignId).optJSONArray("member_list");
    }

    private static View row(ViewGroup list, String name)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals(name))
            {
                return list.getChildAt(i);
            }
        }
        // Throws with the missing name, so an absent row fails the test clearly.
        throw new AssertionError(name + " is not listed");
    }

    private static List<String> names(View list)
    {
        List<String> names = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list;
        // Reads names in on-screen order; a RecyclerView holds child views only for laid-out rows,
        // so rows scrolled off screen are not counted.
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static List<String> admins(View list)
    {
        List<String> admins = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            if (rows.getChildAt(i).findViewById(R.id.tvAdmin).getVisibility() == View.VISIBLE)
            {
                admins.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
            }
        }
        return admins;
    }

    /** The texts of a row of views (tabs), or of each row's name */
    private static List<String> texts(ViewGroup group)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            TextView name = child.findViewById(R.id.tvName);
            // Tab views have no tvName and are read as TextViews themselves.
            texts.add((name != null ? name : (TextView) child).getText().toString());
        }
        return texts;
    }
}
