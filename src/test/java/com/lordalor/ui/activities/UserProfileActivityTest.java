/*
 * Checks UserProfileActivity when opened from SettingsActivity, through the profile row or
 * redirectToUserProfile. The floating button edits and saves your own profile, opens a colleague's
 * chat through HomeActivity, or does nothing for a user missing from the local database. The save
 * test checks the form, the local database and the server's user_details. Every test signs in user
 * id 3 first and opens a fresh SettingsActivity that the profiles are started from.
 */
package com.lordalor.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.models.MyCreds;
import com.lordalor.models.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest
{
    private Application mApp;
    /**
     * Built after sign-in before each test; each profile is built from the intent this activity
     * records.
     */
    private SettingsActivity mSettings;

    @Before
    public void signIn()
    {
        TestServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        mSettings = Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup().get();
    }

    private UserProfileActivity openOwnProfile()
    {
        // Reuses the row tap from SettingsActivityTest, so the profile opens with the intent the
        // settings row really sends.
        SettingsActivityTest.clickRow(mSettings, R.string.label_profile);
        return Robolectric.buildActivity(UserProfileActivity.class, shadowOf(mSettings).getNextStartedActivity())
                .setup().get();
    }

    private static EditText field(UserProfileActivity profile, int id)
    {
        return (EditText) profile.findViewById(id);
    }

    /** Taps the floating button (edit, save or chat); ButterKnife takes the next tap once the main looper has run. */
    private static void tapFab(UserProfileActivity profile)
    {
        profile.findViewById(R.id.fabMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsOwnNameAndAboutOnTheServerAndShowsThem() throws Exception
    {
        UserProfileActivity profile = openOwnProfile();
        assertEquals("Uma", field(profile, R.id.etFirstName).getText().toString());
        // Your own profile opens read-only; the first fab tap enables the fields and the second
        // saves them.
        assertFalse(field(profile, R.id.etFirstName).isEnabled());

        tapFab(profile);
        assertTrue(field(profile, R.id.etFirstName).isEnabled());
        field(profile, R.id.etLastName).setText("Usher-Smith");
        field(profile, R.id.etAbout).setText("Designs the app");
        tapFab(profile);

        // Success is seen only through the toast, so the test polls for it; afterwards the fields
        // show the new values and are disabled again.
        TestServers.waitFor("the profile update", () -> "Profile successfully updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Usher-Smith", field(profile, R.id.etLastName).getText().toString());
        assertEquals("Designs the app", field(profile, R.id.etAbout).getText().toString());
        assertFalse(field(profile, R.id.etLastName).isEnabled());
        SqlManager sqlManager = SqlManager.getInstance(mApp);
        sqlManager.openDatabase();
        // The local profile of user 3 must hold the saved values.
        User stored = sqlManager.getUserProfile(3);
        sqlManager.closeDatabase();
        assertEquals("Usher-Smith", stored.lastName);
        assertEquals("Designs the app", stored.about);
        // user_details for user 3 must return the saved last name and about, and the first name
        // unchanged.
        JSONObject onServer = TestServers.api("{\"method\":\"user_details\",\"team\":\"acme\",\"userId\":\"3\",\"tokenId\":\""
                + MyCreds.getInstance(mApp).mTokenId + "\",\"contactUserId\":\"3\"}").getJSONObject("user");
        assertEquals("Uma", onServer.getString("first_name"));
        assertEquals("Usher-Smith", onServer.getString("last_name"));
        assertEquals("Designs the app", onServer.getString("about"));
    }

    @Test
    public void anInvalidFirstNameIsRefusedOnTheForm()
    {
        UserProfileActivity profile = openOwnProfile();
        tapFab(profile);
        // A first name with a digit is refused on the device: the error toast shows and the form
        // stays in edit mode.
        field(profile, R.id.etFirstName).setText("Uma2");

        tapFab(profile);

        assertEquals(profile.getString(R.string.error_invalid_first_name), ShadowToast.getTextOfLatestToast());
        assertTrue(field(profile, R.id.etFirstName).isEnabled());
    }

    @Test
    public void aColleaguesProfileIsReadOnlyAndItsButtonOpensTheirChatThroughHome()
    {
        // For user 1 the fields are expected to stay disabled; the tap starts HomeActivity with
        // chat_id 1, chat_type 2 and FLAG_ACTIVITY_CLEAR_TOP, then finishes the profile.
        mSettings.redirectToUserProfile(1);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(mSettings).getNextStartedActivity()).setup().get();
        assertEquals("Olivia", field(profile, R.id.etFirstName).getText().toString());

        tapFab(profile);

        assertFalse(field(profile, R.id.etFirstName).isEnabled());
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1L, home.getLongExtra("chat_id", 0));
        assertEquals(2, home.getIntExtra("chat_type", 0));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aProfileThatIsNotStoredHereIgnoresItsButtons()
    {
        // User 99 is not in the local database, so neither the fab nor the avatar may start an
        // activity or finish the profile.
        mSettings.redirectToUserProfile(99);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(mSettings).getNextStartedActivity()).setup().get();

        tapFab(profile);
        profile.findViewById(R.id.ivAvatar).performClick();

        assertNull(shadowOf(profile).getNextStartedActivity());
        assertFalse(profile.isFinishing());
    }
}
