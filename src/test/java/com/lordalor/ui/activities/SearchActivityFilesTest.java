/*
 * Checks that a file message found through SearchActivity is downloaded to the device and then
 * opened. Each test first uploads the file content to the S3 endpoint of TestServers and registers
 * a file message for it through the API. It then opens a SearchActivity for chat 1 of the given
 * type, types "Budget" and taps the matching row. Robolectric records service starts without
 * running them, so runTransfers runs each recorded TransferService start by hand. The download
 * counts as finished when the local database holds a file path for that message id, which
 * localPath polls.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityFilesTest
{
    /**
     * Its shadow grants or denies the storage permission and records the services the app starts;
     * it is fetched again before each test.
     */
    private Application mApp;

    @Before
    public void startServers()
    {
        // Servers are reset before the application is fetched, so no account, file or message
        // carries over from another test.
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFileFoundBySearchIsDownloadedAndOpened() throws Exception
    {
        // Signs in the owner account, user id 1, of the test team; sentFromAnotherDevice then
        // reads its token and user id from MyCreds.
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        long messageId = sentFromAnotherDevice(Chat.GROUP, "Budget.csv", "a,b\n1,2\n");
        // The permission is granted before the search, so the first tap should download at once;
        // the next test covers the denied case.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchActivity activity = searchBudget(Chat.GROUP);
        RecyclerView rvMessages = (RecyclerView) activity.findViewById(R.id.rvMessages);

        // The tap only records a TransferService start; runTransfers runs it, and waitFor polls
        // until the database stores a path for this message.
        fileRow(rvMessages).performClick();
        runTransfers();
        TestServers.waitFor("the download", () -> localPath(Chat.GROUP, messageId) != null);

        // The bytes on disk must equal what sentFromAnotherDevice uploaded, which shows this
        // message's own file was fetched.
        assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(new File(localPath(Chat.GROUP, messageId)).toPath()),
                StandardCharsets.UTF_8));
        // The row may not yet know its file is local, so the row is tapped again until an activity
        // start is recorded; peek leaves that start in the queue for the next line.
        TestServers.waitFor("the row to know its file", () ->
        {
            fileRow(rvMessages).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity takes the start from the queue; it must be a view intent whose
        // data is the file URI of the stored path.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(new File(localPath(Chat.GROUP, messageId))), opened.getData());
    }

    @Test
    public void aFileFoundBySearchIsDownloadedOnceTheStoragePermissionIsGranted() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        long messageId = sentFromAnotherDevice(Chat.GROUP, "Budget.csv", "a,b\n1,2\n");
        // With the permission denied, the tap should not start a download yet.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchActivity activity = searchBudget(Chat.GROUP);

        fileRow((RecyclerView) activity.findViewById(R.id.rvMessages)).performClick();
        // Robolectric shows no permission dialog, so the grant goes on the shadow and the result
        // callback is called directly with request code 1 and PERMISSION_GRANTED; the download is
        // expected to start from that callback.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runTransfers();
        TestServers.waitFor("the download", () -> localPath(Chat.GROUP, messageId) != null);

        assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(new File(localPath(Chat.GROUP, messageId)).toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Both uploads use the name Budget.csv but different keys, groups/1/Budget.csv and
     * contacts/1/Budget.csv; each chat must store its own path with its own content, not share one
     * local file.
     */
    @Test
    public void filesOfTheSameNameInTwoChatsAreKeptApart() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        long inGroup = sentFromAnotherDevice(Chat.GROUP, "Budget.csv", "for everyone\n");
        long inContact = sentFromAnotherDevice(Chat.CONTACT, "Budget.csv", "for Uma\n");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Each search is a new activity; its transfers run and its path is awaited before the
        // second chat is searched, so the two downloads do not overlap.
        fileRow((RecyclerView) searchBudget(Chat.GROUP).findViewById(R.id.rvMessages)).performClick();
        runTransfers();
        TestServers.waitFor("the group's download", () -> localPath(Chat.GROUP, inGroup) != null);
        fileRow((RecyclerView) searchBudget(Chat.CONTACT).findViewById(R.id.rvMessages)).performClick();
        runTransfers();
        TestServers.waitFor("the contact chat's download", () -> localPath(Chat.CONTACT, inContact) != null);

        assertEquals("for everyone\n", new String(Files.readAllBytes(new File(localPath(Chat.GROUP, inGroup)).toPath()),
                StandardCharsets.UTF_8));
        assertEquals("for Uma\n", new String(Files.readAllBytes(new File(localPath(Chat.CONTACT, inContact)).toPath()),
                StandardCharsets.UTF_8));
    }

    /** The search of group 1 or contact chat 1, with "Budget" typed and its file row shown. */
    private SearchActivity searchBudget(int chatType)
    {
        // The database is opened only for reading chat 1 of this type, then closed; the Chat is
        // handed to the activity as the "chat" extra.
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        Chat chat = sqlManager.getChatWLM(1, chatType);
        sqlManager.closeDatabase();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(mApp, SearchActivity.class).putExtra("chat", chat)).setup().get();
        RecyclerView rvMessages = (RecyclerView) activity.findViewById(R.id.rvMessages);
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Budget");
        // Idling the main looper for 600 ms lets the typing delay pass so the search goes out; the
        // answer comes back later, so waitFor polls until the Budget.csv row is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestServers.waitFor("the search result", () -> fileRow(rvMessages) != null);
        return activity;
    }

    /**
     * Takes every recorded service start from the queue until it is empty; only starts aimed at
     * TransferService are run, and any other start is dropped.
     */
    private void runTransfers()
    {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(TransferService.class.getName()))
            {
                // Builds a TransferService from the recorded intent and calls onStartCommand with
                // flags 0 and start id 1, as the system would after startService.
                Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** A file message in group 1 or contact chat 1 whose file is in the S3 stand-in, as another device of Olivia's sent it. */
    private long sentFromAnotherDevice(int chatType, String name, String content) throws Exception
    {
        // The key is /lordalor/1/ plus groups or contacts plus /1/ and the name, for example
        // /lordalor/1/groups/1/Budget.csv for a group; the PUT body is the content as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServers.sS3Url + "/lordalor/1/"
                + (chatType == Chat.GROUP ? "groups" : "contacts") + "/1/" + name).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // A response code other than 200 means the file never landed, so the test stops here
        // instead of waiting for a download that cannot come.
        assertEquals(200, connection.getResponseCode());
        MyCreds creds = MyCreds.getInstance(mApp);
        // Registers the message as the signed-in user: message_create with project_id for a group,
        // contact_message_create with contact_id otherwise, is_file 1, size as the character count
        // (equal to the byte count for these ASCII contents), the chat type as temp_id and the
        // file name as description.
        JSONObject sent = TestServers.api(new JSONObject().put("method", chatType == Chat.GROUP ? "message_create"
                : "contact_message_create").put("team", "acme").put("tokenId", creds.mTokenId)
                .put("userId", String.valueOf(creds.mUserId)).put(chatType == Chat.GROUP ? "project_id" : "contact_id", "1")
                .put("is_file", 1).put("size", content.length()).put("temp_id", chatType).put("description", name).toString());
        // The returned message_id is the key localPath uses to find the downloaded file.
        return sent.getLong("message_id");
    }

    private static View fileRow(RecyclerView rvMessages)
    {
        // Only children the RecyclerView has laid out are scanned, so a row scrolled out of view
        // is not found.
        for (int i = 0; i < rvMessages.getChildCount(); i++)
        {
            TextView tvMessage = (TextView) rvMessages.getChildAt(i).findViewById(R.id.tvMessage);
            // The text must equal "Budget.csv" exactly; rows without a tvMessage are skipped.
            if (tvMessage != null && tvMessage.getText().toString().equals("Budget.csv"))
            {
                return rvMessages.getChildAt(i);
            }
        }
        // Null when no row matches yet, which lets waitFor predicates test for the row's arrival.
        return null;
    }

    private String localPath(int chatType, long messageId)
    {
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        // Null until a download has stored a path for this message in chat 1 of this type; the
        // waits in the tests poll on this.
        String path = sqlManager.getLocalFilePath(1, chatType, messageId);
        sqlManager.closeDatabase();
        return path;
    }
}
