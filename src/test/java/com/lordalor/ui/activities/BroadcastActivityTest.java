/*
 * Tests the broadcast screen end to end against the test servers, which each test resets and signs
 * into first. An admin posts a broadcast through the floating button's dialog, edits it, and
 * deletes it through the long-press menu. Each step is checked three ways: in the list, in what
 * Firebase stores under the team's broadcasts path, and in the pushes the server holds for the
 * other members. A plain user gets no post button. The helpers drive whichever dialog is newest,
 * so each call must follow the action that opened that dialog.
 */
package com.lordalor.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.BroadcastInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest
{
    /**
     * Resetting before every test means the Firebase data, stored pushes and sign-in state start
     * from scratch, so expected counts such as one broadcast or two pushes hold.
     */
    @Before
    public void cleanState()
    {
        TestServers.reset();
    }

    @Test
    public void anAdminPostsABroadcast() throws Exception
    {
        TestServers.signIn("adam@acme.test", "admin-pass", 1, "acme");
        BroadcastActivity activity = openBroadcasts();
        // Waiting for the empty placeholder shows the first load has finished before the post
        // button is used.
        TestServers.waitFor("the empty list", () -> activity.flNoBroadcasts.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, activity.fabAdd.getVisibility());
        activity.fabAdd.performClick();
        submit("Office closed on Friday");

        // After one post the list has two children, and the broadcast row is the one at index 1.
        TestServers.waitFor("the broadcast in the list", () -> activity.rvBroadcasts.getChildCount() == 2);
        // The Firebase write is asynchronous, so this polls the REST read until the entry appears.
        TestServers.waitFor("the broadcast in Firebase", () -> firebaseBroadcasts().length() == 1);
        JSONObject broadcasts = firebaseBroadcasts();
        assertEquals(1, broadcasts.length());
        JSONObject stored = broadcasts.getJSONObject(broadcasts.keys().next());
        assertEquals("Office closed on Friday", stored.getString("description"));
        // The stored author id is 2, while the pushes below go to ids 1 and 3, so the poster is
        // not pushed to.
        assertEquals(2, stored.getLong("userId"));
        assertEquals("adam", stored.getString("userName"));
        assertFalse(stored.getBoolean("updated"));
        View row = activity.rvBroadcasts.getChildAt(1);
        assertEquals("Adam Adler", text(row, R.id.tvName));
        assertTrue(text(row, R.id.tvMessage).startsWith("Office closed on Friday"));
        assertEquals(View.GONE, activity.flNoBroadcasts.getVisibility());

        // Seen up to the newest broadcast (shown first at the client's estimate of the server's time)
        SqlManager sqlManager = SqlManager.getInstance(activity);
        sqlManager.openDatabase();
        BroadcastInfo seen = sqlManager.getBroadcastInfo();
        sqlManager.closeDatabase();
        // The 2000 ms tolerance allows for the local seen time coming from the client's estimate
        // of server time rather than from the stored timestamp.
        assertEquals(stored.getLong("timestamp"), seen.timestamp, 2000);

        // The server took the request with the saved login's token and pushed it to the two other members
        TestServers.waitFor("the push", () -> TestServers.held("pushes").length() == 2);
        JSONArray pushes = TestServers.held("pushes");
        for (int i = 0; i < pushes.length(); i++)
        {
            // Each push carries its payload as a JSON string under data.message, and the broadcast
            // itself is a further JSON string in jsonData, so both levels are parsed.
            JSONObject message = new JSONObject(pushes.getJSONObject(i).getJSONObject("data").getString("message"));
            assertEquals("broadcast", message.getString("method"));
            assertEquals("Office closed on Friday", new JSONObject(message.getString("jsonData")).getString("description"));
        }
        // The order of the held pushes is assumed to follow the recipients' ids.
        assertEquals(1, pushes.getJSONObject(0).getLong("userId"));
        assertEquals(3, pushes.getJSONObject(1).getLong("userId"));

        // A tap on the name opens that profile
        row.findViewById(R.id.tvName).performClick();
        // (waitFor idles the looper: ButterKnife's click debounce re-enables clicks from there)
        TestServers.waitFor("the profile", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at
        // in the wait.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getLongExtra("userId", 0));
    }

    @Test
    public void anAdminEditsAndDeletesTheirBroadcast() throws Exception
    {
        TestServers.signIn("adam@acme.test", "admin-pass", 1, "acme");
        BroadcastActivity activity = openBroadcasts();
        activity.fabAdd.performClick();
        submit("Standup moves to 11");
        TestServers.waitFor("the broadcast in the list", () -> activity.rvBroadcasts.getChildCount() == 2);

        // A long press on the broadcast row opens the action dialog; entry 0 edits it and entry 1
        // deletes it.
        activity.rvBroadcasts.getChildAt(1).performLongClick();
        chooseAction(0);
        // The edit dialog reuses the post dialog's field and arrives prefilled with the current
        // text.
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etBroadcast);
        assertEquals("Standup moves to 11", input.getText().toString());
        submit("Standup moves to 11:30");

        TestServers.waitFor("the edited broadcast", () -> text(activity.rvBroadcasts.getChildAt(1), R.id.tvMessage)
                .startsWith("Standup moves to 11:30"));
        // Matching on the whole JSON text is enough here because only one broadcast exists.
        TestServers.waitFor("the edit in Firebase", () -> firebaseBroadcasts().toString().contains("11:30"));
        JSONObject broadcasts = firebaseBroadcasts();
        JSONObject stored = broadcasts.getJSONObject(broadcasts.keys().next());
        assertEquals("Standup moves to 11:30", stored.getString("description"));
        assertTrue(stored.getBoolean("updated"));
        // The updated flag stored above shows in the row as an "(Edited)" prefix on the date.
        assertTrue(text(activity.rvBroadcasts.getChildAt(1), R.id.tvDate).startsWith("(Edited)"));

        activity.rvBroadcasts.getChildAt(1).performLongClick();
        chooseAction(1);

        // Zero children means the deletion also removes the row at index 0, not just the broadcast
        // row.
        TestServers.waitFor("the empty list", () -> activity.rvBroadcasts.getChildCount() == 0);
        TestServers.waitFor("the removal in Firebase", () -> firebaseBroadcasts().length() == 0);
        assertEquals(View.VISIBLE, activity.flNoBroadcasts.getVisibility());
    }

    @Test
    public void aPlainUserHasNoPostButton()
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        BroadcastActivity activity = openBroadcasts();

        assertEquals(View.GONE, activity.fabAdd.getVisibility());
    }

    /** Opens the screen as Home's menu and the broadcast notification do. */
    private static BroadcastActivity openBroadcasts()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastActivity.class);
        // setup() takes the activity through create, start and resume, so its views and first load
        // are running when it is returned.
        return Robolectric.buildActivity(BroadcastActivity.class, intent).setup().get();
    }

    /** Types the text into the open broadcast dialog and presses its positive button. */
    private static void submit(String message)
    {
        // This takes the newest dialog, so it must follow the click that opened the broadcast
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.etBroadcast);
        input.setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks an entry of the long-press action dialog (0 Edit, 1 Delete). */
    private static void chooseAction(int which)
    {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What Firebase holds under acme/broadcasts (empty when nothing). */
    private static JSONObject firebaseBroadcasts()
    {
        try (InputStream in = new URL(TestServers.sFirebaseUrl + "/acme/broadcasts.json").openStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String json = out.toString(StandardCharsets.UTF_8.name()).trim();
            // Firebase's REST read returns the literal null for a path with no data, which is
            // mapped to an empty object so that length() == 0 means no broadcasts.
            return json.equals("null") ? new JSONObject() : new JSONObject(json);
        }
        catch (Exception e)
        {
            // Any network or parse failure becomes a test failure without a checked exception.
            throw new AssertionError(e);
        }
    }
}
