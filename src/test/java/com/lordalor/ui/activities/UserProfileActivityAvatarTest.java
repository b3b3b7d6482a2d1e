/*
 * Checks the avatar flow of UserProfileActivity for the signed-in owner, user id 1: tap the
 * avatar, pick a gallery photo, crop it, then upload it to the S3 endpoint of TestServers.
 * pickAndCrop plays both outside activities by feeding their results back through the shadow.
 * After an upload the tests check the spinner, the image view, the URL the team list reports and
 * the URL stored in the local database. The failure case swaps the S3 access key through a system
 * property for the length of the test.
 */
package com.lordalor.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.MyCreds;
import com.soundcloud.android.crop.CropImageActivity;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityAvatarTest
{
    /**
     * Set before each test, after the servers are reset.
     */
    private Application mApp;

    @Before
    public void startServers()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewAvatarIsUploadedAndShownFromItsUrl() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        UserProfileActivity activity = openOwnProfile();

        pickAndCrop(activity);

        View pbAvatar = activity.findViewById(R.id.pbAvatar);
        ImageView ivAvatar = (ImageView) activity.findViewById(R.id.ivAvatar);
        // The upload finishes when the spinner is hidden and the image view has a drawable.
        TestServers.waitFor("the new avatar", () -> pbAvatar.getVisibility() != View.VISIBLE && ivAvatar.getDrawable() != null);
        String avatarUrl = avatarOnServer();
        // The URL must lie under the team's avatars folder on the S3 endpoint, with a numeric
        // suffix and a .jpg extension; a 200 to a plain GET confirms the file is stored there.
        assertTrue(avatarUrl, avatarUrl.matches(TestServers.sS3Url + "/lordalor/1/avatars/olivia_[0-9]+\\.jpg"));
        HttpURLConnection connection = (HttpURLConnection) new URL(avatarUrl).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        // The same URL must be saved in the local profile of user 1.
        assertEquals(avatarUrl, sqlManager.getUserProfile(1).avatarUrl);
        sqlManager.closeDatabase();
    }

    @Test
    public void aFailedAvatarUploadSaysSoAndStopsTheSpinner() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        // The S3 stand-in refuses keys it does not know
        System.setProperty("lordalor.s3.accessKey", "UNKNOWN");
        try
        {
            UserProfileActivity activity = openOwnProfile();
            pickAndCrop(activity);
            TestServers.waitFor("the failure", () -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to upload avatar, please try again.", ShadowToast.getTextOfLatestToast());
            // A failed upload must show its toast and still hide the spinner.
            assertTrue(activity.findViewById(R.id.pbAvatar).getVisibility() != View.VISIBLE);
        }
        finally
        {
            System.setProperty("lordalor.s3.accessKey", "S3RVER");
        }
        // After the failure the team list still reports an empty avatar for user 1.
        assertEquals("", avatarOnServer());
    }

    @Test
    public void aNewAvatarPickedWhileEditingLeavesNoProgressDialogBehind() throws Exception
    {
        TestServers.signIn("olivia@acme.test", "owner-pass", 1, "acme");
        UserProfileActivity activity = openOwnProfile();
        // The first fab tap enters edit mode, and idling lets the button take later taps.
        activity.findViewById(R.id.fabMessage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        pickAndCrop(activity);

        View pbAvatar = activity.findViewById(R.id.pbAvatar);
        ImageView ivAvatar = (ImageView) activity.findViewById(R.id.ivAvatar);
        TestServers.waitFor("the new avatar", () -> pbAvatar.getVisibility() != View.VISIBLE && ivAvatar.getDrawable() != null);
        // The avatar upload must neither end edit mode nor leave a progress dialog showing.
        assertTrue(activity.findViewById(R.id.etFirstName).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private UserProfileActivity openOwnProfile()
    {
        // The storage permission is granted before the activity starts, so the photo pick is not
        // held up by a permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user id extra is put as a long, 1, for the owner's own profile.
        Intent intent = new Intent(mApp, UserProfileActivity.class).putExtra("userId", 1L);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /** Taps the avatar, picks a photo from the gallery and lets the crop screen crop it. */
    private void pickAndCrop(UserProfileActivity activity) throws IOException
    {
        // Item 0 of the avatar dialog starts the gallery pick.
        activity.findViewById(R.id.ivAvatar).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        File photo = new File(mApp.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked photo is an 800 by 600 PNG in the cache directory; the crop request is
        // started later, so waitFor polls until it is recorded.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestServers.waitFor("the crop screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // Setup of CropImageActivity performs the crop and sets its result, which must not be null
        // before it is passed back to the profile.
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertNotNull(shadowOf(cropActivity).getResultIntent());
        shadowOf(activity).receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
    }

    /** Olivia's avatar as the REST stand-in lists it to the team. */
    private String avatarOnServer() throws Exception
    {
        MyCreds creds = MyCreds.getInstance(mApp);
        // Calls team_list with the signed-in credentials and returns the avatar field of user id
        // 1; if that user is missing the test fails.
        JSONArray users = TestServers.api(new JSONObject().put("method", "team_list").put("team", "acme")
                .put("tokenId", creds.mTokenId).put("userId", String.valueOf(creds.mUserId)).toString())
                .getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
        {
            if (users.getJSONObject(i).getLong("userId") == 1)
            {
                return users.getJSONObject(i).getString("avatar");
            }
        }
        throw new AssertionError("Olivia not listed");
    }
}
