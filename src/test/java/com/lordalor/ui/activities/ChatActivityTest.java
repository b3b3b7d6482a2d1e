package com.lordalor.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lordalor.AppState;
import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.firebase.client.Firebase;
import com.lordalor.models.Chat;
import com.lordalor.models.Message;
import com.lordalor.models.MyCreds;
import com.lordalor.models.SystemMessage;
import com.lordalor.models.User;
import com.lordalor.utils.SPManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts from TestServers.reset. Chats are opened the way HomeActivity starts them, and
 * server state is checked through TestServers.api and Firebase's REST reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest
{
    private Application mApp;

    @Before
    public void setUp()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Signs in to acme, opens the chat as HomeActivity does and returns the started ChatActivity. */
    private ChatActivity openChat(String email, String password, long chatId, int chatType)
    {
        Intent home = TestServers.signIn(email, password, 1, "acme");
        return openChat(home, chatId, chatType);
    }

    private ChatActivity openChat(Intent home, long chatId, int chatType)
    {
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.startChatActivity(chatId, chatType);
        Intent chat = shadowOf(homeActivity).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    }

    /** The texts of the message rows in sight, newest first, each as "message | date". */
    private static List<String> rows(ChatActivity activity)
    {
        List<String> rows = new ArrayList<>();
        ViewGroup list = activity.rvMessages;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView message = list.getChildAt(i).findViewById(R.id.tvMessage);
            TextView date = list.getChildAt(i).findViewById(R.id.tvDate);
            // Children without tvMessage are skipped, and a row without tvDate gets an empty date
            // part, e.g. "Hi | ".
            if (message != null)
            {
                rows.add(message.getText() + " | " + (date != null ? date.getText() : ""));
            }
        }
        return rows;
    }

    private static String rowsText(ChatActivity activity)
    {
        return String.join("\n", rows(activity));
    }

    /** Signs in through the REST stand-in alone (another device) and returns {tokenId, userId}. */
    private static String[] apiLogin(String email, String password)
    {
        try
        {
            JSONObject user = TestServers.api(new JSONObject().put("method", "login").put("team", "acme")
                    .put("email", email).put("password", password).toString()).getJSONObject("user");
            return new String[]{user.getString("tokenId"), user.getString("userId")};
        }
        catch (Exception e)
        {
            // Checked JSON errors are turned into test failures.
            throw new AssertionError(e);
        }
    }

    /** Sends a message through the REST stand-in as the given session and returns its JSON in the chat's first page. */
    private static JSONObject apiSend(String[] session, String text)
    {
        try
        {
            // System.nanoTime gives every call its own temp_id, including the 30 sends made in a
            // loop. project_id is fixed to "1", so every message goes to the General group.
            long id = TestServers.api(new JSONObject().put("method", "message_create").put("team", "acme")
                    .put("tokenId", session[0]).put("userId", session[1]).put("description", text).put("is_file", 0)
                    .put("project_id", "1").put("project_title", "General").put("temp_id", System.nanoTime())
                    .toString()).getLong("message_id");
            return findMessage(session, id);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The General group's message with this id, as the REST stand-in holds it (null if none). */
    private static JSONObject findMessage(String[] session, long id) throws Exception
    {
        org.json.JSONArray list = TestServers.api(new JSONObject().put("method", "project_message_list")
                .put("team", "acme").put("tokenId", session[0]).put("userId", session[1]).put("project_id", "1")
                .put("search", "").put("limit_from", "0").put("limit_length", "0").toString())
                .getJSONArray("message_list");
        for (int i = 0; i < list.length(); i++)
        {
            if (list.getJSONObject(i).getLong("id") == id)
            {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private int unreadCount(long chatId, int chatType)
    {
        // The database is opened and closed on each call because this is polled from waits.
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        int count = sqlManager.getUnreadMessageCount(chatId, chatType);
        sqlManager.closeDatabase();
        return count;
    }

    private static void type(ChatActivity activity, String text)
    {
        activity.etMessage.setText(text);
        // The cursor is left at the end, as typing would leave it. Idling then runs the work that
        // the text change posted.
        activity.etMessage.setSelection(text.length());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View rowWith(ChatActivity activity, String text)
    {
        ViewGroup list = activity.rvMessages;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView message = list.getChildAt(i).findViewById(R.id.tvMessage);
            // Matches on "contains" and returns the first row found. The failure message lists
            // every row in sight.
            if (message != null && message.getText().toString().contains(text))
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rowsText(activity));
    }

    /** The toolbar's options menu, prepared again as the screen would show it. */
    private static Menu menu(ChatActivity activity)
    {
        // Invalidating and idling makes item visibility reflect the current state instead of an
        // earlier preparation.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.toolbar.getMenu();
    }

    private static void clickDialogButton(int which)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the latest dialog only, then idles so the click's work finishes.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAChatWithItsStoredMessagesThenTheServerPage() throws Exception
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        // Meanwhile uma edits her stored message on another device, and adam writes one she has not read
        String[] umaElsewhere = apiLogin("uma@acme.test", "user-pass");
        TestServers.api(new JSONObject().put("method", "message_edit").put("team", "acme")
                .put("tokenId", umaElsewhere[0]).put("userId", umaElsewhere[1]).put("message_id", "3")
                .put("description", "Hello all, again").put("project_id", "1").toString());
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Lunch at noon?");
        TestServers.deliverPush(3);
        // Waiting for the unread count makes sure the push is stored before the chat opens, so the
        // first rows come from the local store.
        TestServers.waitFor("the push stored", () -> unreadCount(1, 1) == 1);
        File wallpaper = File.createTempFile("wallpaper", ".png");
        try (FileOutputStream out = new FileOutputStream(wallpaper))
        {
            // A 4 by 4 PNG is enough to check that the window background becomes a BitmapDrawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SPManager.getInstance(mApp).setChatBackgroundImagePath(wallpaper.getPath());

        ChatActivity activity = openChat(home, 1, 1);

        assertEquals("General", activity.toolbar.getTitle().toString());
        assertTrue(activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        // the stored messages at once
        assertTrue(rowsText(activity).contains("Lunch at noon?"));
        // then the server's page merged in, with the edit applied
        TestServers.waitFor("the server page", () -> rowsText(activity).contains("Hello all, again"));
        assertTrue(rowsText(activity).contains("(Edited)"));
        // A scroll far past the end brings the oldest stored rows into view.
        activity.rvMessages.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowsText(activity), rowsText(activity).contains("Welcome to Acme, everyone!"));
        TestServers.waitFor("the chat marked read", () -> unreadCount(1, 1) == 0);
    }

    @Test
    public void turnsTheInputOffForAColleagueNoLongerInTheTeam()
    {
        Intent home = TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        SwipeRefreshLayout teamRefresh = (SwipeRefreshLayout) homeActivity.findViewById(R.id.swipeRefreshLayout);
        // Home's sync must be finished first, or it could rewrite the contact row changed below.
        TestServers.waitFor("Home's team list synced", () -> !teamRefresh.isRefreshing());
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        sqlManager.updateContactId(3, 1, 0);
        sqlManager.closeDatabase();

        homeActivity.startChatActivity(1, 2);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(homeActivity).getNextStartedActivity()).setup().get();

        assertEquals("Uma Usher", activity.toolbar.getTitle().toString());
        assertTrue(!activity.etMessage.isEnabled());
        assertTrue(!activity.ivSend.isEnabled());
        assertTrue(!activity.ivAttachFromFiles.isEnabled());
    }

    @Test
    public void loadsOlderMessagesOnScrollingUp()
    {
        String[] adam = apiLogin("adam@acme.test", "admin-pass");
        // These are sent through the API only, so they reach the chat from the server and not from
        // the local store.
        for (int i = 1; i <= 30; i++)
        {
            apiSend(adam, "Update " + i);
        }
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        TestServers.waitFor("the first page", () -> rowsText(activity).contains("Update 30"));

        TestServers.waitFor("the oldest message", () -> {
            // Scrolling is repeated inside the wait because each page of older messages arrives
            // only after the previous one.
            activity.rvMessages.scrollBy(0, 100000);
            return rowsText(activity).contains("Welcome to Acme");
        });
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        assertTrue(sqlManager.isChatFullyLoaded(1, 1));
        sqlManager.closeDatabase();
    }

    @Test
    public void sendsATextMessage() throws Exception
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);

        type(activity, "Notes at https://acme.test/notes");
        activity.ivSend.performClick();

        // The input clears at once, and the message is stored pending with isPushed 0 before the
        // server answers.
        assertEquals("", activity.etMessage.getText().toString());
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        ArrayList<Message> pending = sqlManager.getPendingMessagesForChat(1, 1);
        sqlManager.closeDatabase();
        assertEquals(1, pending.size());
        assertEquals(0, pending.get(0).isPushed);
        // The action icon disappearing is what marks the row as sent.
        TestServers.waitFor("the message sent", () -> rowWith(activity, "Notes at").findViewById(R.id.ivAction) == null);

        String[] olivia = apiLogin("olivia@acme.test", "owner-pass");
        // Looked up by a fixed id, so this holds only while the seeded messages leave 7 as the
        // next id.
        JSONObject sent = findMessage(olivia, 7);
        assertEquals("Notes at https://acme.test/notes", sent.getString("simpledescription"));
        assertTrue(sent.getString("description").contains("href=\"https://acme.test/notes\""));
        // Equal timestamps show the message was created, not edited.
        assertEquals(sent.getString("created"), sent.getString("updated"));
        JSONObject inFirebase = readFirebase("acme/groups/1/messages/7");
        assertEquals(3, inFirebase.getLong("userId"));
    }

    private static JSONObject readFirebase(String path) throws Exception
    {
        // Firebase's REST API serves a path as JSON when ".json" is added to it. The "\\A"
        // delimiter reads the whole body as one token.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServers.sFirebaseUrl + "/" + path + ".json").openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8"))
        {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    @Test
    public void keepsWhatIsTypedAsADraft()
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.startChatActivity(1, 1);
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(homeActivity).getNextStartedActivity()).setup();
        type(first.get(), "Half a thought");
        // The first activity is fully destroyed, so the draft must come back from storage and not
        // from instance state.
        first.pause().stop().destroy();

        homeActivity.startChatActivity(1, 1);
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(homeActivity).getNextStartedActivity()).setup().get();

        assertEquals("Half a thought", again.etMessage.getText().toString());
    }

    @Test
    public void aSendTheServerRefusesShowsTheFailedRowAndResendSendsIt() throws Exception
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        MyCreds creds = MyCreds.getInstance(mApp);
        String token = creds.mTokenId;
        // A wrong token makes the server refuse the send; the real token is restored before the
        // resend.
        creds.mTokenId = "expired";

        type(activity, "Are you there?");
        activity.ivSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        // The send fails once the single pending row has isPushed -1, and its action icon must
        // then be shown.
        TestServers.waitFor("the failed row", () -> {
            sqlManager.openDatabase();
            ArrayList<Message> pending = sqlManager.getPendingMessagesForChat(1, 1);
            sqlManager.closeDatabase();
            return pending.size() == 1 && pending.get(0).isPushed == -1;
        });
        View ivAction = rowWith(activity, "Are you there?").findViewById(R.id.ivAction);
        assertTrue(ivAction.isShown());

        creds.mTokenId = token;
        ivAction.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_resend));

        TestServers.waitFor("the message sent", () -> rowWith(activity, "Are you there?").findViewById(R.id.ivAction) == null);
        assertEquals("Are you there?", findMessage(apiLogin("adam@acme.test", "admin-pass"), 7).getString("simpledescription"));
        // After the resend there must be one row, not the failed row plus a new one.
        assertEquals(1, rows(activity).stream().filter((r) -> r.contains("Are you there?")).count());
    }

    @Test
    public void aMessageStillPendingWhenTheAppStoppedShowsFailedAfterTheNextStart()
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        // stored as the chat stores a text it sends; the app's process ended before it was sent
        Message pending = new Message.Builder().setTempId(42).setMessage("Still there?").setSimpleMessage("Still there?")
                .setChatId(1).setChatType(1).setSenderUserId(3).setIsPushed(0).setIsRead(1).build();
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        sqlManager.insertSentMessage(pending);
        sqlManager.closeDatabase();

        // the next start of the app's process
        AppState.reset();
        mApp.onCreate();
        ChatActivity activity = openChat(home, 1, 1);

        assertTrue(rowWith(activity, "Still there?").findViewById(R.id.ivAction).isShown());
    }

    @Test
    public void mentionsAParticipantInAGroup() throws Exception
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        // Participants load asynchronously, so the text is typed again on every poll until
        // suggestions appear.
        TestServers.waitFor("the participants", () -> {
            type(activity, "Thanks @ad");
            return activity.rlSuggestions.getVisibility() == View.VISIBLE;
        });

        View suggestion = activity.rvSuggestions.getChildAt(0);
        assertEquals(1, activity.rvSuggestions.getChildCount());
        assertEquals("@adam", ((TextView) suggestion.findViewById(R.id.tvUserName)).getText().toString());
        suggestion.findViewById(R.id.rlContainer).performClick();
        // Choosing a suggestion replaces "@ad" with the full mention plus a trailing space and
        // closes the list.
        assertEquals("Thanks @adam ", activity.etMessage.getText().toString());
        assertTrue(activity.rlSuggestions.getVisibility() != View.VISIBLE);
        activity.ivSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TestServers.waitFor("the message sent", () -> rowWith(activity, "Thanks").findViewById(R.id.ivAction) == null);
        String[] olivia = apiLogin("olivia@acme.test", "owner-pass");
        JSONObject sent = findMessage(olivia, 7);
        // The mentioned member has id 2; the chat info test below treats the same id as the member
        // to remove.
        assertEquals("[2]", sent.getJSONArray("mentionUserId").toString());
        assertTrue(sent.getString("description").contains("/users/view/2"));

        // a mention that ends its line
        type(activity, "Thanks @adam\nfor the notes");
        activity.ivSend.performClick();
        TestServers.waitFor("the second message sent", () -> rowWith(activity, "for the notes").findViewById(R.id.ivAction) == null);
        sent = findMessage(olivia, 8);
        assertEquals("[2]", sent.getJSONArray("mentionUserId").toString());
        assertTrue(sent.getString("description"), sent.getString("description").matches(".*/users/view/2.*<br/>for the notes"));
    }

    @Test
    public void aPhoneLinkInAMessageOpensTheDialerWithItsNumber()
    {
        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Call me at <a href=\"tel:+15550100\">+1 555 0100</a>");
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        TestServers.waitFor("the server page", () -> rowsText(activity).contains("Call me at"));

        TextView message = rowWith(activity, "Call me at").findViewById(R.id.tvMessage);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void selectedMessagesAreCopiedEditedAndDeleted() throws Exception
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        TestServers.waitFor("the server page", () -> rowsText(activity).contains("Welcome to Acme"));

        // A long press starts the selection, and a plain click on another row adds that row to it.
        rowWith(activity, "Hello all <3").performLongClick();
        rowWith(activity, "Standup at 10").findViewById(R.id.tvMessage).performClick();
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // In this seed data the copied text holds the other row first and the long-pressed row
        // last.
        assertTrue(copied, copied.contains("Adam Adler: Thanks Olivia. Standup at 10 every day.\n["));
        assertTrue(copied.endsWith("Uma Usher: Hello all <3"));

        rowWith(activity, "Hello all <3").performLongClick();
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_edit));
        AlertDialog editDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) editDialog.findViewById(R.id.actvMessage)).setText("Hello all, edited");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestServers.waitFor("the edit", () -> rowsText(activity).contains("Hello all, edited"));
        assertTrue(rowsText(activity).contains("(Edited)"));
        String[] adam = apiLogin("adam@acme.test", "admin-pass");
        assertEquals("Hello all, edited", findMessage(adam, 3).getString("simpledescription"));

        rowWith(activity, "Hello all, edited").performLongClick();
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestServers.waitFor("the deletion", () -> rowsText(activity).contains("This message was deleted"));
        // The server keeps the deleted message and sets its flag to 0.
        assertEquals(0, findMessage(adam, 3).getInt("flag"));
    }

    @Test
    public void aMessageArrivingWhileOpenAppearsAndIsRead() throws Exception
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);

        TestServers.send("adam@acme.test", "admin-pass", 1, 1, "Fresh news");
        TestServers.deliverPush(3);

        TestServers.waitFor("the new message", () -> rowsText(activity).contains("Fresh news"));
        TestServers.waitFor("the chat marked read", () -> unreadCount(1, 1) == 0);
    }

    @Test
    public void theMenuOpensSearchAndChatInfoAndTakesTheirResults()
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        TestServers.waitFor("the participants", () -> {
            type(activity, "@ad");
            return activity.rlSuggestions.getVisibility() == View.VISIBLE;
        });
        // Participants are loaded first and the input is cleared, so the later missing suggestion
        // can only be caused by the returned member list.
        type(activity, "");

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, ((Chat) search.getParcelableExtra("chat")).id);

        shadowOf(activity).clickMenuItem(R.id.action_chat_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatInfoActivity.class.getName(), info.getComponent().getClassName());
        Chat chat = info.getParcelableExtra("chat");
        assertEquals(3, chat.participantList.size());
        // A default of -1 tells a missing extra apart from tab 0.
        assertEquals(0, info.getIntExtra("selectedTab", -1));

        // adam was removed in chat info: he is no longer offered as a mention
        ArrayList<User> members = new ArrayList<>();
        for (User user : chat.participantList)
        {
            if (user.id != 2)
            {
                members.add(user);
            }
        }
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("member_list", members));
        type(activity, "@ad");
        assertTrue(activity.rlSuggestions.getVisibility() != View.VISIBLE);

        shadowOf(activity).clickMenuItem(R.id.action_chat_info);
        info = shadowOf(activity).getNextStartedActivity();
        // The chat must close on this result code, which comes with no data.
        shadowOf(activity).receiveResult(info, 411, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGroupAdminEditsTheGroupButCanNotDeleteGeneral()
    {
        ChatActivity activity = openChat("olivia@acme.test", "owner-pass", 1, 1);
        TestServers.waitFor("the participants", () -> {
            return menu(activity).findItem(R.id.action_edit_group).isVisible();
        });
        // Even for an admin of the group, General offers no delete.
        assertTrue(!menu(activity).findItem(R.id.action_delete_group).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_edit_group);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateEditGroupActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getLongExtra("chat_id", 0));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("title", "Everyone")
                .putExtra("description", "All of Acme").putExtra("updated", "2016-07-01 10:00:00"));

        assertEquals("Everyone", activity.toolbar.getTitle().toString());
    }

    @Test
    public void mutesAndUnmutesTheChat()
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 2);
        SqlManager sqlManager = SqlManager.getInstance(mApp);

        // Mute is stored at once, so it is checked without waiting.
        shadowOf(activity).clickMenuItem(R.id.action_mute);
        sqlManager.openDatabase();
        assertTrue(sqlManager.isChatMute(1, 2));
        sqlManager.closeDatabase();
        assertTrue(menu(activity).findItem(R.id.action_unmute).isVisible());
        assertTrue(!menu(activity).findItem(R.id.action_mute).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_unmute);
        sqlManager.openDatabase();
        assertTrue(!sqlManager.isChatMute(1, 2));
        sqlManager.closeDatabase();
    }

    @Test
    public void aGroupAdminDeletesTheGroup() throws Exception
    {
        Intent home = TestServers.signIn("gina@globex.test", "gina-pass", 2, "globex");
        ChatActivity activity = openChat(home, 2, 1);
        TestServers.waitFor("the participants", () -> {
            return menu(activity).findItem(R.id.action_delete_group).isVisible();
        });

        shadowOf(activity).clickMenuItem(R.id.action_delete_group);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        TestServers.waitFor("the chat closed", activity::isFinishing);
        MyCreds creds = MyCreds.getInstance(mApp);
        JSONObject answer = TestServers.api(new JSONObject().put("method", "project_message_list").put("team", "globex")
                .put("tokenId", creds.mTokenId).put("userId", creds.mUserId).put("project_id", "2").toString());
        // After the deletion the server refuses to list the group's messages.
        assertEquals("Failure", answer.getString("status"));
        JSONObject toUma = readFirebase("globex/users/3/systemMessage");
        // Only the first pushed key under systemMessage is read, so a fresh reset must leave it
        // the only one.
        JSONObject systemMessage = toUma.getJSONObject(toUma.keys().next());
        assertEquals(5, systemMessage.getInt("action"));
        assertEquals(2, systemMessage.getLong("project_id"));
    }

    @Test
    public void systemMessagesAboutTheOpenGroupAreHandled()
    {
        ChatActivity activity = openChat("uma@acme.test", "user-pass", 1, 1);
        TestServers.waitFor("the participants", () -> {
            type(activity, "@ad");
            return activity.rlSuggestions.getVisibility() == View.VISIBLE;
        });
        type(activity, "");
        // System messages are written straight into Firebase, just as another device's change
        // would arrive.
        Firebase systemRef = new Firebase(TestServers.sFirebaseUrl).child("acme/users/3/systemMessage");

        SystemMessage removed = new SystemMessage();
        removed.action = 4;
        removed.projectId = 1;
        removed.userData = "{\"userId\":2,\"first_name\":\"Adam\",\"last_name\":\"Adler\"}";
        systemRef.push().setValue(removed);
        // The text is typed again on every poll, because suggestions are computed only when the
        // input changes.
        TestServers.waitFor("adam removed", () -> {
            type(activity, "@ad");
            return activity.rlSuggestions.getVisibility() != View.VISIBLE;
        });

        SystemMessage deleted = new SystemMessage();
        deleted.action = 5;
        deleted.projectId = 1;
        systemRef.push().setValue(deleted);
        // String.valueOf handles a dialog message that is still null while the wait polls.
        TestServers.waitFor("the group deleted dialog", () -> activity.getString(R.string.label_group_deleted)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // While the deletion dialog is shown, the input is already turned off.
        assertTrue(!activity.etMessage.isEnabled());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textSharedIntoTheAppGoesIntoThePickedChatsInput()
    {
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        // Text shared into the app rides on the home Intent and lands in the picked chat's input.
        home.putExtra(Intent.EXTRA_TEXT, "Look at this");

        ChatActivity activity = openChat(home, 1, 2);

        assertEquals("Look at this", activity.etMessage.getText().toString());
    }
}
