/*
 * Tests file messages in chats: sending through the attachment button, sending while the chat's
 * first page is still loading, a refused upload, downloading and opening on another member's
 * device, and an image shared into the app. Each test signs in, opens the chat through Home and
 * picks a file written to external storage. The S3 transfers stay queued until runTransfers runs
 * the services TransferUtility started. Rows are found by their file name, and "sent" means the
 * status reads the tap-to-open label. Results are checked against the S3 object and the latest
 * message the REST server lists.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.android.volley.RequestQueue;
import com.lordalor.AppState;
import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;
import com.lordalor.network.VolleyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityFilesTest
{
    private Application mApp;

    @Before
    public void setUp()
    {
        // Reset before each test so chat history, stored files and sign-in state start empty.
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFileSentFromTheAttachmentButtonIsStoredSentAndShownInTheChat() throws Exception
    {
        ChatActivity activity = openChat(TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme"), 1, Chat.GROUP);
        // The storage permission is granted before attaching, so the send is not held up by a
        // permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        attach(activity, "plan.txt", "the plan");

        // The pending row shows with its progress bar before any transfer has run.
        TestServers.waitFor("the pending file row", () -> fileRow(activity, "plan.txt") != null);
        assertEquals(View.VISIBLE, fileRow(activity, "plan.txt").findViewById(R.id.progressBar).getVisibility());
        runTransfers();
        TestServers.waitFor("the file row sent", () -> isSent(fileRow(activity, "plan.txt")));
        // Exactly one row means the pending row turned into the sent one rather than a second row
        // being added.
        assertEquals(1, fileRows(activity, "plan.txt").size());
        assertEquals(View.GONE, fileRow(activity, "plan.txt").findViewById(R.id.progressBar).getVisibility());
        // The uploaded bytes must be readable from the S3 endpoint under the group chat's path.
        assertEquals("the plan", get(TestServers.sS3Url + "/lordalor/1/groups/1/plan.txt"));
        JSONObject latest = latestMessageOnServer(Chat.GROUP, 1);
        assertEquals("plan.txt", latest.getString("description"));
        // The server stores the file name as the message text and marks it with is_file set to 1.
        assertEquals(1, latest.getInt("is_file"));
    }

    @Test
    public void aFileSentBeforeTheChatsFirstPageComesInShowsAsSent() throws Exception
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 2, "globex");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a slow network: the first page of this chat (no messages yet) comes in once the file is on its way
        RequestQueue network = VolleyManager.getInstance(mApp).getRequestQueue();
        // With the Volley queue stopped, the chat's first-page request waits until start(), so the
        // page arrives only after the file is attached.
        network.stop();
        ChatActivity activity = openChat(home, 2, Chat.GROUP);
        attach(activity, "brief.txt", "the brief");
        network.start();
        // The loading bar goes away once that first page has been applied.
        TestServers.waitFor("the chat's page", () -> activity.pbLoading.getVisibility() == View.GONE);
        runTransfers();

        TestServers.waitFor("the file row sent", () -> fileRow(activity, "brief.txt") != null
                && isSent(fileRow(activity, "brief.txt")));
        // One row shows the page's arrival neither dropped nor doubled the pending file row.
        assertEquals(1, fileRows(activity, "brief.txt").size());
    }

    @Test
    public void aRefusedUploadTakesItsPendingRowAway() throws Exception
    {
        Intent home = TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The S3 stand-in refuses keys it does not know
        System.setProperty("lordalor.s3.accessKey", "UNKNOWN");
        ChatActivity activity;
        try
        {
            activity = openChat(home, 1, Chat.GROUP);
            attach(activity, "plan.txt", "the plan");
            TestServers.waitFor("the pending file row", () -> fileRow(activity, "plan.txt") != null);
            runTransfers();
            TestServers.waitFor("the failure", () -> ShadowToast.getLatestToast() != null);
        }
        finally
        {
            // Restored in finally, so later tests upload normally even if a wait above fails.
            System.setProperty("lordalor.s3.accessKey", "S3RVER");
        }

        assertEquals("Unable to send plan.txt, please try again.", ShadowToast.getTextOfLatestToast());
        // The failure toast comes first; the pending row is then removed.
        TestServers.waitFor("the pending row to go", () -> fileRow(activity, "plan.txt") == null);
    }

    @Test
    public void aFileSentInTheChatIsDownloadedAndOpenedByTheOtherMember() throws Exception
    {
        ChatActivity oliviaChat = openChat(TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme"), 1, Chat.CONTACT);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sent = attach(oliviaChat, "notes.txt", "some notes");
        runTransfers();
        TestServers.waitFor("the sent file", () -> isSent(fileRow(oliviaChat, "notes.txt")));
        // Uma's device: without the sender's copy and without the storage permission yet
        sent.delete();
        SqlManager signOut = SqlManager.getInstance(mApp);
        signOut.openDatabase();
        // Clearing the stored user and resetting AppState signs the first member out, so the
        // second sign-in starts as a different member on the same device.
        signOut.clearUser();
        signOut.closeDatabase();
        AppState.reset();
        ChatActivity activity = openChat(TestServers.signIn("uma@acme.test", "user-pass", 1, "acme"), 1, Chat.CONTACT);
        // With the permission denied, tapping the file asks for it instead of downloading straight
        // away.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestServers.waitFor("the file in Uma's chat", () -> fileRow(activity, "notes.txt") != null);

        fileRow(activity, "notes.txt").performClick();
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, which lets the pending download go ahead.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The download is a TransferService job too, so it needs runTransfers like an upload.
        runTransfers();
        TestServers.waitFor("the download", () -> mApp.getString(R.string.label_download_complete)
                .equals(((TextView) fileRow(activity, "notes.txt").findViewById(R.id.tvStatus)).getText().toString()));

        // Once downloaded, a second tap opens the file with ACTION_VIEW, and its data path points
        // at the saved copy.
        fileRow(activity, "notes.txt").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("some notes", new String(Files.readAllBytes(new File(opened.getData().getPath())
                .toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anImageSharedIntoTheAppIsSentToThePickedChat() throws Exception
    {
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        File image = new File(Environment.getExternalStorageDirectory(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            out.write("jpeg bytes".getBytes(StandardCharsets.UTF_8));
        }
        // A share carries the image as EXTRA_STREAM with an image type, as another app would send
        // it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, share).setup().get();

        // LoginActivity, already signed in, starts the next screen from the share; that intent
        // goes to openChat in place of a sign-in intent.
        ChatActivity activity = openChat(shadowOf(login).getNextStartedActivity(), 1, Chat.CONTACT);

        TestServers.waitFor("the shared image in the chat", () ->
        {
            // runTransfers is called on every poll because the upload service may be started only
            // after the chat has opened.
            runTransfers();
            // the sent image shows its time; its pending row has none
            View row = activity.rvMessages.getChildAt(0);
            // The row at index 0 must have a thumbnail and a non-empty date; the pending image row
            // has an empty date.
            return row.findViewById(R.id.ivThumb) != null
                    && ((TextView) row.findViewById(R.id.tvDate)).getText().length() > 0;
        });
        JSONObject latest = latestMessageOnServer(Chat.CONTACT, 1);
        assertEquals(1, latest.getInt("is_file"));
        // The stored name is taken from the server and used to read the object back.
        String name = latest.getString("description");
        assertTrue(name, name.endsWith(".jpg"));
        assertEquals("jpeg bytes", get(TestServers.sS3Url + "/lordalor/1/contacts/1/" + name));
    }

    private ChatActivity openChat(Intent home, long chatId, int chatType)
    {
        // Chats are opened the way Home opens them, so the chat gets exactly the extras
        // startChatActivity puts in its intent.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.startChatActivity(chatId, chatType);
        Intent chat = shadowOf(homeActivity).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    }

    /** Picks a new file through the chat's attachment button; its transfer waits for runTransfers. */
    private File attach(ChatActivity activity, String name, String content) throws IOException
    {
        activity.ivAttachFromFiles.performClick();
        // Entry 2 of the attachment chooser starts the file picker checked here.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // The picker's result is answered with a file Uri, which leads the chat to send that file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** Plays the host's part for TransferUtility: runs the TransferService it starts. */
    private void runTransfers()
    {
        Intent intent;
        // Every started service is taken off the queue, but only TransferService intents are run;
        // any others are dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(TransferService.class.getName()))
            {
                // Each intent runs on a newly built service, with flags 0 and start id 1.
                Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The chat's file row of that name, or null */
    private static View fileRow(ChatActivity activity, String name)
    {
        List<View> rows = fileRows(activity, name);
        // When several rows share the name, the first child in the list is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whether a file row shows its file as sent from this device (no transfer running, ready to open) */
    private boolean isSent(View row)
    {
        TextView status = row.findViewById(R.id.tvStatus);
        return status.getVisibility() == View.VISIBLE
                && mApp.getString(R.string.label_tap_to_open).equals(status.getText().toString());
    }

    /** The chat's file rows of that name */
    private static List<View> fileRows(ChatActivity activity, String name)
    {
        List<View> rows = new ArrayList<>();
        // Only the RecyclerView's current children are scanned, so a row scrolled out of view is
        // not found.
        for (int i = 0; i < activity.rvMessages.getChildCount(); i++)
        {
            View row = activity.rvMessages.getChildAt(i);
            TextView message = row.findViewById(R.id.tvMessage);
            // A file row is told apart from text messages by having a file-size view; its message
            // text holds the file name.
            if (row.findViewById(R.id.tvFileSize) != null && message != null
                    && name.equals(message.getText().toString()))
            {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The chat's latest message as the REST stand-in lists it (chat_list) to the signed-in user. */
    private JSONObject latestMessageOnServer(int chatType, long chatId) throws Exception
    {
        MyCreds creds = MyCreds.getInstance(mApp);
        // The request always names the same team and uses the saved login's token and user id.
        JSONArray chats = TestServers.api(new JSONObject().put("method", "chat_list").put("team", "acme")
                .put("tokenId", creds.mTokenId).put("userId", String.valueOf(creds.mUserId)).toString())
                .getJSONArray("chats");
        for (int i = 0; i < chats.length(); i++)
        {
            if (chats.getJSONObject(i).getInt("type") == chatType && chats.getJSONObject(i).getLong("id") == chatId)
            {
                // The chat's messages field holds only its latest message, as a single object.
                return chats.getJSONObject(i).getJSONObject("messages");
            }
        }
        // Reaching here means the chat list had no chat of this type and id.
        throw new AssertionError("chat " + chatId + " not listed");
    }

    private static String get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // A non-success status makes getInputStream throw, so a missing object fails the test.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            // Disconnecting in finally releases the connection whether the read succeeded or
            // threw.
            connection.disconnect();
        }
    }
}
