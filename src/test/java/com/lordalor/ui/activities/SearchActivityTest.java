/*
 * Checks SearchActivity as a user reaches it: signed in, opened from HomeActivity into chat 1,
 * then from the chat's search menu item. Each activity is built from the intent the previous one
 * recorded, so the extras the app passes along are the ones under test. A search types a word and
 * idles the main looper past the typing delay; the answer arrives later, so the tests poll with
 * TestServers.waitFor before checking the rows, toasts, progress bar and no-result text. The rows
 * and shows helpers read only the children the RecyclerView currently has laid out.
 */
package com.lordalor.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.models.MyCreds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
    @Before
    public void setUp()
    {
        // Clears server state so the messages created in one test do not show up in another's
        // results.
        TestServers.reset();
    }

    /** Signs uma in, opens General as HomeActivity does, and opens search from the chat's menu. */
    private SearchActivity openSearch()
    {
        // signIn returns the intent HomeActivity is started with; startChatActivity(1, 1) records
        // the intent for chat 1.
        Intent home = TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.startChatActivity(1, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(homeActivity).getNextStartedActivity()).setup().get();
        // Clicking the search item records the intent that the next line builds SearchActivity
        // from.
        shadowOf(chat).clickMenuItem(R.id.action_search);
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /** Types the word and lets the search delay pass. */
    private static void search(SearchActivity activity, String word)
    {
        activity.etSearch.setText(word);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static List<TextView> rows(SearchActivity activity)
    {
        List<TextView> rows = new ArrayList<>();
        ViewGroup list = activity.rvMessages;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Children without a tvMessage view are skipped, so only message rows are returned.
            TextView message = list.getChildAt(i).findViewById(R.id.tvMessage);
            if (message != null)
            {
                rows.add(message);
            }
        }
        return rows;
    }

    private static boolean shows(SearchActivity activity, String text)
    {
        for (TextView row : rows(activity))
        {
            // A substring match, so the text may sit anywhere within a row's message text.
            if (row.getText().toString().contains(text))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findsMoreThanAPageAndLoadsTheRestOnScrolling() throws Exception
    {
        // Logs in the admin account straight through the API to get its token and user id, then
        // posts 30 messages, "Release note 1" to "Release note 30", to project 1 with temp_id i.
        JSONObject adam = TestServers.api(new JSONObject().put("method", "login").put("team", "acme")
                .put("email", "adam@acme.test").put("password", "admin-pass").toString()).getJSONObject("user");
        for (int i = 1; i <= 30; i++)
        {
            TestServers.api(new JSONObject().put("method", "message_create").put("team", "acme")
                    .put("tokenId", adam.getString("tokenId")).put("userId", adam.getString("userId"))
                    .put("description", "Release note " + i).put("is_file", 0).put("project_id", "1")
                    .put("project_title", "General").put("temp_id", i).toString());
        }
        SearchActivity activity = openSearch();

        // The lowercase "release" must still match the capitalised notes.
        search(activity, "release");

        TestServers.waitFor("the results", () -> ShadowToast.getTextOfLatestToast() != null);
        // There are 30 matches but the toast reports 25, the first page; the newest, note 30,
        // comes first, carries exactly one highlight span, and the welcome message, which does not
        // match, is absent.
        assertEquals("25 records found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        TextView first = rows(activity).get(0);
        assertTrue(first.getText().toString().startsWith("Release note 30"));
        assertEquals(1, ((Spanned) first.getText()).getSpans(0, first.length(), BackgroundColorSpan.class).length);
        assertTrue(!shows(activity, "Welcome"));

        // Scrolls far down on each poll so the list asks for the next page; note 1 is tested with
        // a trailing space or non-breaking space so that notes 10 to 19 do not count as note 1.
        TestServers.waitFor("the next page", () -> {
            activity.rvMessages.scrollBy(0, 100000);
            return shows(activity, "Release note 1 ") || shows(activity, "Release note 1\u00a0");
        });

        // The first back press only clears the search box and keeps the activity open; the second
        // finishes it.
        activity.onBackPressed();
        assertEquals("", activity.etSearch.getText().toString());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSearchThatFindsNothingSaysSoAndClearingTheBoxHidesThatAndTheSpinner()
    {
        SearchActivity activity = openSearch();

        // only in another chat
        search(activity, "aboard");

        // "aboard" exists only in another chat, so an empty answer shows the search is limited to
        // this chat.
        TestServers.waitFor("the answer", () -> activity.tvNoResult.getVisibility() == View.VISIBLE);
        assertEquals("No messages found", activity.tvNoResult.getText().toString());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertEquals(0, rows(activity).size());
        activity.etSearch.setText("");
        assertEquals(View.INVISIBLE, activity.tvNoResult.getVisibility());

        // cleared while the answer is on the way: the search goes out, its answer is not taken yet
        activity.etSearch.setText("zebra");
        // Runs main-looper tasks one at a time, at most 20, and stops as soon as the spinner
        // shows; at that point the request is out but its answer is not handled, so clearing the
        // box must hide the spinner at once.
        for (int i = 0; i < 20 && activity.progressBar.getVisibility() != View.VISIBLE; i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        activity.etSearch.setText("");
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void theActionModeCountsEachSelectedMessage()
    {
        SearchActivity activity = openSearch();
        // "e" is expected to match exactly 3 messages in this chat.
        search(activity, "e");
        TestServers.waitFor("the results", () -> rows(activity).size() == 3);

        // The long click starts action mode with the first row selected, the plain click adds the
        // second, and idling lets the action mode title update to 2.
        rows(activity).get(0).performLongClick();
        rows(activity).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(showsText(activity.getWindow().getDecorView(), "2"));
        // A null action mode is passed because only the item id decides the action; copying
        // reports the selected count.
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_copy));
        assertEquals("2 messages copied", ShadowToast.getTextOfLatestToast());
    }

    private static boolean showsText(View view, String text)
    {
        // Searches depth first and counts only TextViews that are shown and whose whole text
        // equals the given string.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
        {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (showsText(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSearchTheServerRefusesStopsTheSpinner()
    {
        SearchActivity activity = openSearch();
        // An invalid token makes the server refuse the search; the spinner must still stop and no
        // rows appear.
        MyCreds.getInstance(RuntimeEnvironment.getApplication()).mTokenId = "expired";

        search(activity, "hello");

        TestServers.waitFor("the spinner to stop", () -> activity.progressBar.getVisibility() == View.INVISIBLE);
        assertEquals(0, rows(activity).size());
    }
}
