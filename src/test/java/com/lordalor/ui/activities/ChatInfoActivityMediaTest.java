/*
 * Robolectric tests of the chat-info screen's media list, run against local test servers that are
 * reset before each test. Each test signs in through TestServers and opens ChatInfoActivity on a
 * chat read from SqlManager. It then drives the screen through its views: the upload button and
 * the picker result, row taps, scrolling and the search item. Files only move when runTransfers
 * starts the TransferService intents the app queued, so uploads and downloads are checked after
 * that call. Results are compared with the server's REST answers, the S3 bucket and the local
 * database.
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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.lordalor.AppState;
import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatInfoActivityMediaTest
{
    /**
     * The Robolectric application, taken afresh before each test and used for permissions, started
     * services, strings and SqlManager.
     */
    private Application mApp;

    @Before
    public void startServers()
    {
        // Reset first, so that no test sees chats, files or sign-ins left behind by another.
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFileUploadedFromTheMediaTabIsStoredListedAndSentToTheChat() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        // Granted before the screen opens, unlike the second test, where the missing permission
        // has to be granted through onRequestPermissionsResult.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatInfoActivity activity = openChatInfo(1, Chat.GROUP);

        upload(activity, "plan.txt", "the plan");

        RecyclerView rvMedia = (RecyclerView) activity.findViewById(R.id.rvMedia);
        // Rows appear only after the upload's reply comes back, so the test polls instead of
        // checking once.
        TestServers.waitFor("the file in the media list", () -> rvMedia.getChildCount() == 1);
        assertEquals("plan.txt", text(rvMedia.getChildAt(0), R.id.tvMessage));
        assertEquals("by Olivia Owens", text(rvMedia.getChildAt(0), R.id.tvName));
        // The object at this path in the S3 server must hold exactly the bytes that upload wrote.
        assertEquals("the plan", get(TestServers.sS3Url + "/lordalor/1/groups/1/plan.txt"));
        JSONObject latest = latestMessageOnServer(1);
        assertEquals("plan.txt", latest.getString("description"));
        assertEquals(1, latest.getInt("is_file"));
        // The size is a byte count: "the plan" has 8 ASCII characters, so it is 8 bytes in UTF-8.
        assertEquals(8, latest.getLong("size"));
    }

    @Test
    public void aFileSentInAContactChatIsDownloadedAndOpenedByTheOtherMember() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatInfoActivity oliviaScreen = openChatInfo(1, Chat.CONTACT);
        File sent = upload(oliviaScreen, "notes.txt", "some notes");
        RecyclerView oliviaList = (RecyclerView) oliviaScreen.findViewById(R.id.rvMedia);
        TestServers.waitFor("the sent file", () -> oliviaList.getChildCount() == 1);
        // Uma's device: signed in as her, without the sender's copy and without the storage permission yet
        sent.delete();
        // Clearing the stored user and resetting AppState act as a sign-out, so the next signIn
        // starts a different user on the same database.
        SqlManager signOut = SqlManager.getInstance(mApp);
        signOut.openDatabase();
        signOut.clearUser();
        signOut.closeDatabase();
        AppState.reset();
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        // Denied so that the first tap on the row has to ask for the permission.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatInfoActivity activity = openChatInfo(1, Chat.CONTACT);
        RecyclerView rvMedia = (RecyclerView) activity.findViewById(R.id.rvMedia);
        TestServers.waitFor("the file in Uma's media list", () -> rvMedia.getChildCount() == 1);
        assertEquals(mApp.getString(R.string.label_tap_to_download), text(rvMedia.getChildAt(0), R.id.tvStatus));

        rvMedia.getChildAt(0).performClick();
        // The request is answered by hand: the permission is granted and the result is handed to
        // the activity with request code 1. The transfers are run only after that.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runTransfers();
        TestServers.waitFor("the download", () -> rvMedia.getChildCount() == 1 && mApp.getString(
                R.string.label_download_complete).equals(text(rvMedia.getChildAt(0), R.id.tvStatus)));

        // The server's file list for the contact chat gives the message id, which keys the
        // download's local path in the database.
        long messageId = TestServers.api(filesRequest()).getJSONArray("media_list").getJSONObject(0).getLong("id");
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        String localPath = sqlManager.getLocalFilePath(1, Chat.CONTACT, messageId);
        sqlManager.closeDatabase();
        assertEquals("some notes", new String(Files.readAllBytes(new File(localPath).toPath()), StandardCharsets.UTF_8));
        // Once the file is downloaded, a tap opens it instead: an ACTION_VIEW intent on the local
        // file's URI.
        rvMedia.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(new File(localPath)), opened.getData());
    }

    @Test
    public void aFailedUploadShowsItsFailure() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The S3 stand-in refuses keys it does not know
        System.setProperty("lordalor.s3.accessKey", "UNKNOWN");
        ChatInfoActivity activity;
        try
        {
            activity = openChatInfo(1, Chat.CONTACT);
            upload(activity, "plan.txt", "the plan");
            // Waits for any toast at all; its text is checked only after the key has been
            // restored.
            TestServers.waitFor("the failure", () -> ShadowToast.getLatestToast() != null);
        }
        finally
        {
            // Restored in finally because a system property outlives the test; otherwise later
            // tests would keep sending the refused key.
            System.setProperty("lordalor.s3.accessKey", "S3RVER");
        }

        assertEquals("Unable to send plan.txt, please try again.", ShadowToast.getTextOfLatestToast());
        // Nothing was stored: the server lists no file for the chat, and the list shows no row.
        assertEquals(0, TestServers.api(filesRequest()).getJSONArray("media_list").length());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvMedia)).getChildCount());
    }

    @Test
    public void theMediaListLoadsMoreOnScrollingAndSearchesByName() throws Exception
    {
        // sent before this device signs in, so that they come from the server's list and not as new ones from Firebase
        JSONObject user = TestServers.api(new JSONObject().put("method", "login").put("team", "acme")
                .put("email", "olivia@acme.test").put("password", "owner-pass").toString()).getJSONObject("user");
        // Sends 27 files, two more than the first page of 25. i = 0 is sent first as "Quarterly
        // report.pdf", then photo-1.jpg to photo-26.jpg. temp_id runs from 1 to 27, so each one is
        // distinct.
        for (int i = 0; i < 27; i++)
        {
            TestServers.api(new JSONObject().put("method", "message_create").put("team", "acme")
                    .put("tokenId", user.getString("tokenId")).put("userId", String.valueOf(user.getLong("userId")))
                    .put("project_id", "1")
                    .put("is_file", 1).put("size", 100).put("temp_id", i + 1)
                    .put("description", i == 0 ? "Quarterly report.pdf" : "photo-" + i + ".jpg").toString());
        }
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        ChatInfoActivity activity = openChatInfo(1, Chat.GROUP);
        RecyclerView rvMedia = (RecyclerView) activity.findViewById(R.id.rvMedia);
        // Newest first: the last file sent, photo-26.jpg, heads the list.
        assertEquals("photo-26.jpg", text(rvMedia.getChildAt(0), R.id.tvMessage));

        // Scrolled to the end of the first page (25 files): the next page comes
        rvMedia.scrollBy(0, 100000);
        // The first page runs from photo-26.jpg down to photo-2.jpg, which is 25 files, so
        // photo-2.jpg is the last row before more load.
        assertEquals("photo-2.jpg", text(rvMedia.getChildAt(rvMedia.getChildCount() - 1), R.id.tvMessage));
        // Each poll scrolls to the end again, because the second page (photo-1.jpg and the report)
        // is appended only after it arrives.
        TestServers.waitFor("the next page", () ->
        {
            rvMedia.scrollBy(0, 100000);
            return text(rvMedia.getChildAt(rvMedia.getChildCount() - 1), R.id.tvMessage).equals("Quarterly report.pdf");
        });
        // the host's part: the toolbar's options menu
        Menu menu = new PopupMenu(activity, rvMedia).getMenu();
        // Filling a PopupMenu's Menu gives the test the activity's search item without needing a
        // toolbar.
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The file name holds a lowercase "report", so this match needs the filter to ignore case.
        search.setQuery("Report", false);
        // Runs the queued main-thread work so that the filtered rows are laid out before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, rvMedia.getChildCount());
        assertEquals("Quarterly report.pdf", text(rvMedia.getChildAt(0), R.id.tvMessage));

        search.setQuery("invoice", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rvMedia.getChildCount());
        // The no-result text is not inside the RecyclerView; it is found two parents up.
        TextView noResult = ((View) rvMedia.getParent().getParent()).findViewById(R.id.tvNoResult);
        assertTrue(noResult.isShown());
        assertEquals("No files found", noResult.getText().toString());
    }

    /** Picks a new file through the media screen's upload button and runs its transfer. */
    private File upload(ChatInfoActivity activity, String name, String content) throws IOException
    {
        activity.findViewById(R.id.fabAdd).performClick();
        // Item index 2, the third choice in the dialog the button opens, launches a picker whose
        // intent is kept so it can be answered.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The file is written under external storage only now, before the picker's result names
        // it, so the upload reads this content.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Answering the picker with the file's URI starts the upload; runTransfers then moves the
        // bytes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runTransfers();
        return file;
    }

    /** Plays the host's part for TransferUtility: runs the TransferService it starts. */
    private void runTransfers()
    {
        Intent intent;
        // Takes every queued service start off the queue; intents for other services are dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(TransferService.class.getName()))
            {
                // Each TransferService intent gets its own service instance, created and given the
                // intent once, with flags 0 and start id 1.
                Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private ChatInfoActivity openChatInfo(long chatId, int chatType)
    {
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        Chat chat = sqlManager.getChatWLM(chatId, chatType);
        sqlManager.closeDatabase();
        // selectedTab 0 is the tab that holds rvMedia in these tests.
        Intent intent = new Intent(mApp, ChatInfoActivity.class).putExtra("chat", chat).putExtra("selectedTab", 0);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        ChatInfoActivity activity = Robolectric.buildActivity(ChatInfoActivity.class, intent).setup().get();
        // The list counts as loaded once the progress bar is no longer visible.
        TestServers.waitFor("the media list", () -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return activity;
    }

    private String filesRequest() throws Exception
    {
        MyCreds creds = MyCreds.getInstance(mApp);
        return new JSONObject().put("method", "contact_files_list").put("team", "acme").put("tokenId", creds.mTokenId)
                .put("userId", creds.mUserId).put("contact_id", 1).toString();
    }

    /** The chat's latest message as the REST stand-in lists it (chat_list) to the signed-in user. */
    private JSONObject latestMessageOnServer(long groupId) throws Exception
    {
        MyCreds creds = MyCreds.getInstance(mApp);
        JSONArray chats = TestServers.api(new JSONObject().put("method", "chat_list").put("team", "acme")
                .put("tokenId", creds.mTokenId).put("userId", String.valueOf(creds.mUserId)).toString())
                .getJSONArray("chats");
        // Only a group entry with the given id matches; a contact chat with the same id is
        // skipped.
        for (int i = 0; i < chats.length(); i++)
        {
            if (chats.getJSONObject(i).getInt("type") == Chat.GROUP && chats.getJSONObject(i).getLong("id") == groupId)
            {
                return chats.getJSONObject(i).getJSONObject("messages");
            }
        }
        // Fails the test, rather than returning null, when the group is not listed.
        throw new AssertionError("group " + groupId + " not listed");
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // The whole body is read as UTF-8; an HTTP error status makes getInputStream throw,
            // which fails the test.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
