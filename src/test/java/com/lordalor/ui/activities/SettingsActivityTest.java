/*
 * Checks SettingsActivity for a signed-in user account, tapping its rows as a user would.
 * Robolectric starts no real activity, so each outgoing intent is read from the shadow, and
 * results such as the picked and cropped wallpaper are fed back with receiveResult. The wallpaper
 * test also opens a chat's SearchActivity to see the saved image as its window background, and the
 * sign-out test checks the device and the server after the session ends. clickRow is
 * package-visible so UserProfileActivityTest can open the profile row.
 */
package com.lordalor.ui.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.gcm.BootReceiver;
import com.lordalor.models.MyCreds;
import com.lordalor.utils.SPManager;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    /**
     * Set before each test, after the servers are reset.
     */
    private Application mApp;

    @Before
    public void signIn()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        // Signs in user id 3; the sign-out test later expects that profile and chat 1 to be gone.
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
    }

    private SettingsActivity openSettings()
    {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup().get();
    }

    /** Clicks the settings row with this title, as the user taps it. */
    static void clickRow(SettingsActivity settings, int titleId)
    {
        // Only rows already laid out in the RecyclerView are searched, and every child is expected
        // to have a tvTitle.
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.rvSettings);
        String title = settings.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView tvTitle = (TextView) list.getChildAt(i).findViewById(R.id.tvTitle);
            // The first row whose title equals the resolved string is clicked.
            if (title.contentEquals(tvTitle.getText()))
            {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test with the missing title instead of silently doing nothing.
        throw new AssertionError("no settings row " + title);
    }

    @Test
    public void showsTheVersionAndOpensTheStoreAndThePrivacyPolicy()
    {
        SettingsActivity settings = openSettings();

        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tvAppVersion)).getText().toString());

        // Each tap records one view intent, which is taken from the queue before the next tap so
        // the two intents are not mixed up.
        clickRow(settings, R.string.label_rate_this_app);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.lordalor"), store.getData());

        clickRow(settings, R.string.label_privacy_policy);
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse("http://www.app.example/privacy-policy.html"), policy.getData());
    }

    @Test
    public void aPickedAndCroppedWallpaperBecomesTheChatsBackgroundUntilRemoved() throws Exception
    {
        SettingsActivity settings = openSettings();
        // An 800 by 600 PNG written to the files directory serves as the image the gallery
        // returns.
        File picture = new File(mApp.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        clickRow(settings, R.string.label_wallpaper);
        // Item 0 of the wallpaper dialog starts the pick; item 1, used at the end, removes the
        // wallpaper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The gallery (the host's part) answers with the picked image
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, SettingsActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After the pick result the activity records a crop request; a CropImageActivity built
        // from it does the crop during setup, and its result code and intent are passed back.
        Intent cropRequest = shadowOf(settings).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        shadowOf(settings).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The cropped image is saved as wh_wallpaper.jpg in the cache directory, its path is kept
        // in SPManager, and the file must decode as a bitmap.
        String path = SPManager.getInstance(mApp).getChatBackgroundImagePath();
        assertEquals(new File(mApp.getCacheDir(), "wh_wallpaper.jpg").getPath(), path);
        assertTrue(BitmapFactory.decodeFile(path) != null);
        assertEquals(settings.getString(R.string.label_wallpaper_changed), ShadowToast.getTextOfLatestToast());

        // A chat's screen (its search) shows it as the window background
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        // Chat 1 of type 1 is read from the database only to build the "chat" extra; the database
        // is closed again before the activity starts.
        Intent search = new Intent(mApp, SearchActivity.class).putExtra("chat", sqlManager.getChatWLM(1, 1));
        sqlManager.closeDatabase();
        SearchActivity chatSearch = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertTrue(chatSearch.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        clickRow(settings, R.string.label_wallpaper);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Removing the wallpaper clears the stored path and shows its own toast.
        assertNull(SPManager.getInstance(mApp).getChatBackgroundImagePath());
        assertEquals(settings.getString(R.string.label_wallpaper_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingOutEndsTheSessionWipesTheDeviceAndOpensLogin() throws Exception
    {
        MyCreds creds = MyCreds.getInstance(mApp);
        // The session fragment is built before sign-out because MyCreds returns null afterwards;
        // it holds the team, user id 3 and the current token.
        String session = "\"team\":\"acme\",\"userId\":\"3\",\"tokenId\":\"" + creds.mTokenId + "\"";
        // The phone started: the ping alarm is set (the host's part)
        new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        SettingsActivity settings = openSettings();

        clickRow(settings, R.string.label_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.label_confirm_logout), shadowOf(confirm).getMessage().toString());
        // The positive button confirms; idling the main looper runs the sign-out work it posts
        // before the checks below.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // After sign-out there are no credentials, no profile for user 3, no chat 1 and no
        // scheduled alarm.
        assertNull(MyCreds.getInstance(mApp));
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        assertNull(sqlManager.getUserProfile(3));
        assertNull(sqlManager.getChatWLM(1, 1));
        sqlManager.closeDatabase();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The server is polled with the old token until chat_list answers that the session has
        // expired, which shows the sign-out reached the server.
        TestServers.waitFor("the server to end the session", () -> "Your session has expired. Please sign in again."
                .equals(TestServers.api("{\"method\":\"chat_list\"," + session + "}").optString("Message")));
    }
}
