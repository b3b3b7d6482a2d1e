/*
 * Tests the group create and edit screen under Robolectric against the test REST and Firebase
 * servers, signing in as the owner of team 1 before each test. Each test builds the activity,
 * fills its title and purpose fields, presses the action button and waits for the activity to
 * finish. It then checks the result intent, the rows SqlManager reads back from the local
 * database, the server's project_detail answer and the Firebase groupInfo node. A chat_id extra
 * opens an existing group for editing, and no extra opens a new one. The negative cases check that
 * validation, or a save tapped while the group is still loading, keeps the screen open.
 */
package com.lordalor.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateEditGroupActivityTest
{
    /**
     * The Robolectric application, used to build intents and to get the SqlManager singleton.
     */
    private Application mApp;

    @Before
    public void signInAsOlivia()
    {
        // Reset comes first so each test starts from the seeded server data and an empty local
        // state before signIn saves credentials.
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        // The later checks expect this user's id to be 1: the first participant's id and the
        // users/1 system message inbox.
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
    }

    @Test
    public void createsAGroupFromHomesMenu()
    {
        // With no chat_id extra the activity opens in create mode, which is why the toolbar reads
        // Create Group.
        CreateEditGroupActivity activity = Robolectric.buildActivity(CreateEditGroupActivity.class,
                new Intent(mApp, CreateEditGroupActivity.class)).setup().get();
        assertEquals("Create Group", activity.toolbar.getTitle().toString());

        activity.etGroupTitle.setText("Design");
        activity.etGroupPurpose.setText("Logos and colours");
        // Each counter shows the current length over the limit: "Design" is 6 of 50 and "Logos and
        // colours" is 17 of 250.
        assertEquals("6/50", activity.tvTitleLength.getText().toString());
        assertEquals("17/250", activity.tvPurposeLength.getText().toString());
        activity.btnAction.performClick();
        // Saving is asynchronous, so waitFor keeps running the app until the activity has called
        // finish.
        TestServers.waitFor("the group to be created", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The new group's id comes back in the result; the default of 0 would make the lookups
        // below fail instead of pass.
        long id = result.getLongExtra("chat_id", 0);
        assertEquals(1, result.getIntExtra("chat_type", 0));
        SqlManager manager = SqlManager.getInstance(mApp);
        manager.openDatabase();
        Chat stored = manager.getGroupInfo(id);
        manager.closeDatabase();
        assertEquals("Design", stored.title);
        assertEquals("Logos and colours", stored.purpose);

        // The request is made as the signed-in creator, so the role in the answer is the creator's
        // own.
        JSONObject detail = GroupTests.api(mApp, "project_detail", "\"project_id\":" + id).optJSONObject("detail");
        assertEquals("Design", detail.optString("title"));
        assertEquals("admin", detail.optString("role"));
        // Firebase is written after the server call, so the test polls until the groupInfo node
        // exists.
        JSONObject groupInfo = GroupTests.waitForFirebase("acme/groups/" + id + "/groupInfo");
        assertEquals("Logos and colours", groupInfo.optString("purpose"));
        // The creator is the first participant, with id 1 and the admin flag set.
        assertEquals(1, groupInfo.optJSONArray("participants").optJSONObject(0).optLong("id"));
        assertTrue(groupInfo.optJSONArray("participants").optJSONObject(0).optBoolean("isAdmin"));
        // lastSystemMessage takes the greatest push key, which is the newest message in the
        // creator's inbox; its action and project_id must match this group.
        JSONObject created = GroupTests.lastSystemMessage("acme/users/1/systemMessage");
        assertEquals(6, created.optInt("action"));
        assertEquals(id, created.optLong("project_id"));
    }

    @Test
    public void refusesAnEmptyTitle()
    {
        CreateEditGroupActivity activity = Robolectric.buildActivity(CreateEditGroupActivity.class,
                new Intent(mApp, CreateEditGroupActivity.class)).setup().get();

        // A title made only of spaces must count as empty, so the activity has to trim before it
        // checks.
        activity.etGroupTitle.setText("   ");
        activity.btnAction.performClick();
        // Idling the main looper lets any posted work run before the test checks that nothing was
        // saved.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Title can not be empty", activity.etGroupTitle.getError().toString());
        assertFalse(activity.isFinishing());
        // The server answers Failure for project 2, showing that no such group was created.
        assertEquals("Failure", GroupTests.api(mApp, "project_detail", "\"project_id\":2").optString("status"));
    }

    @Test
    public void namesThePurposeWhenThePurposeIsTooLong()
    {
        CreateEditGroupActivity activity = Robolectric.buildActivity(CreateEditGroupActivity.class,
                new Intent(mApp, CreateEditGroupActivity.class)).setup().get();

        // Builds a 260-character string of 'x' by filling a char array with '\0' and replacing
        // each one.
        activity.etGroupPurpose.setText(new String(new char[260]).replace('\0', 'x'));

        // The field stops at 250 characters, so 10 are dropped, the counter is full and a toast
        // names the purpose field.
        assertEquals(250, activity.etGroupPurpose.getText().length());
        assertEquals("250/250", activity.tvPurposeLength.getText().toString());
        assertEquals("Group purpose can not exceed 250 characters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsAGroupFromTheChatsMenu()
    {
        SqlManager manager = SqlManager.getInstance(mApp);
        manager.openDatabase();
        // The thumbnail colour is read before the edit so the test can check afterwards that
        // saving kept it.
        int colour = manager.getChatWLM(1, 1).mGroupThumbColor;
        manager.closeDatabase();
        Intent intent = new Intent(mApp, CreateEditGroupActivity.class);
        // chat_id 1 opens the seeded group in edit mode.
        intent.putExtra("chat_id", 1L);
        CreateEditGroupActivity activity = Robolectric.buildActivity(CreateEditGroupActivity.class, intent).setup().get();
        // The group is loaded asynchronously, so the test waits for the title field to fill before
        // it asserts or types.
        TestServers.waitFor("the form to fill", () -> activity.etGroupTitle.getText().length() > 0);
        assertEquals("Edit Group", activity.toolbar.getTitle().toString());
        assertEquals("General", activity.etGroupTitle.getText().toString());
        assertEquals("Everyone at Acme", activity.etGroupPurpose.getText().toString());
        // "General" is 7 characters of the 50 allowed.
        assertEquals("7/50", activity.tvTitleLength.getText().toString());

        activity.etGroupTitle.setText("Acme HQ");
        activity.etGroupPurpose.setText("All of us");
        activity.btnAction.performClick();
        TestServers.waitFor("the group to be saved", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // In edit mode the result carries the new title and description as extras.
        assertEquals("Acme HQ", result.getStringExtra("title"));
        assertEquals("All of us", result.getStringExtra("description"));
        manager.openDatabase();
        Chat stored = manager.getChatWLM(1, 1);
        String purpose = manager.getGroupInfo(1).purpose;
        manager.closeDatabase();
        assertEquals("Acme HQ", stored.title);
        assertEquals("All of us", purpose);
        // The colour and the stored creation time must survive the update, so the save may change
        // only the title and the purpose.
        assertEquals(colour, stored.mGroupThumbColor);
        assertEquals("2016-05-01 09:00:00", stored.created);

        JSONObject detail = GroupTests.api(mApp, "project_detail", "\"project_id\":1").optJSONObject("detail");
        assertEquals("Acme HQ", detail.optString("title"));
        assertEquals("All of us", detail.optString("description"));
        // The Firebase groupInfo node must hold the new title and purpose.
        JSONObject groupInfo = GroupTests.waitForFirebase("acme/groups/1/groupInfo");
        assertEquals("Acme HQ", groupInfo.optString("title"));
        assertEquals("All of us", groupInfo.optString("purpose"));
    }

    @Test
    public void aSaveTappedBeforeTheGroupIsReadIsIgnored()
    {
        List<Runnable> reads = new ArrayList<>();
        // Queuing the AsyncTask work instead of running it keeps the group read unfinished while
        // save is tapped.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        Intent intent = new Intent(mApp, CreateEditGroupActivity.class);
        intent.putExtra("chat_id", 1L);
        CreateEditGroupActivity activity = Robolectric.buildActivity(CreateEditGroupActivity.class, intent).setup().get();

        activity.etGroupTitle.setText("Acme HQ");
        // This tap comes before the form has loaded and must be ignored.
        activity.btnAction.performClick();
        // The queued reads run now, and idling the looper delivers their results to the form.
        reads.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // The loaded title replaces the typed one and the activity stays open, showing that the
        // early tap saved nothing.
        assertEquals("General", activity.etGroupTitle.getText().toString());
    }
}
