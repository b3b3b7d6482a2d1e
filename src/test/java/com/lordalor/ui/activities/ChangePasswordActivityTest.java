/*
 * Tests the change-password form, opened through its row in Settings the same way a user reaches
 * it. Each test signs in the plain user and fills the three fields. The login helper then asks the
 * server directly which password is now accepted. Success must finish the screen with the server's
 * message. A wrong current password must leave the screen open with the server's refusal, and a
 * mismatched confirmation is caught on the form.
 */
package com.lordalor.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lordalor.R;
import com.lordalor.TestServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest
{
    /**
     * Rebuilt before every test from the intent Settings starts, so each test gets a fresh, empty
     * form.
     */
    private ChangePasswordActivity mActivity;

    @Before
    public void openFromSettings()
    {
        TestServers.reset();
        TestServers.signIn("uma@acme.test", "user-pass", 1, "acme");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        SettingsActivityTest.clickRow(settings, R.string.label_change_password);
        // Using the intent the Settings row really started checks that row's wiring along with the
        // form.
        mActivity = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
    }

    private void type(String current, String newPassword, String confirmation)
    {
        ((EditText) mActivity.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) mActivity.findViewById(R.id.etNewPassword)).setText(newPassword);
        ((EditText) mActivity.findViewById(R.id.etConfirmPassword)).setText(confirmation);
    }

    private static String login(String password)
    {
        // optString gives an empty string when the reply has no status, so an unexpected reply
        // fails the equality checks instead of throwing.
        return TestServers.api("{\"method\":\"login\",\"team\":\"acme\",\"email\":\"uma@acme.test\",\"password\":\""
                + password + "\"}").optString("status");
    }

    @Test
    public void changesThePasswordOnTheServerAndShowsItsMessage()
    {
        // Continue stays disabled until the fields are filled.
        assertFalse(mActivity.findViewById(R.id.btnContinue).isEnabled());
        type("user-pass", "new-secret", "new-secret");
        assertTrue(mActivity.findViewById(R.id.btnContinue).isEnabled());

        mActivity.findViewById(R.id.btnContinue).performClick();

        // Finishing is the only sign that the server accepted the change.
        TestServers.waitFor("the password change", () -> mActivity.isFinishing());
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Success", login("new-secret"));
        // The old password must be refused, proving the change happened on the server and not just
        // locally.
        assertEquals("Failure", login("user-pass"));
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersRefusal()
    {
        type("not-my-pass", "new-secret", "new-secret");

        mActivity.findViewById(R.id.btnContinue).performClick();

        // No toast exists before the reply, so a non-null one marks the server's answer.
        TestServers.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your current password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        // The refused attempt must leave the original password working.
        assertEquals("Success", login("user-pass"));
    }

    @Test
    public void aConfirmationThatDiffersIsRefusedOnTheForm()
    {
        // The confirmation differs by two swapped letters, so only the match check can catch it.
        type("user-pass", "new-secret", "new-secert");

        mActivity.findViewById(R.id.btnContinue).performClick();
        // ButterKnife takes clicks again once the main looper has run
        shadowOf(Looper.getMainLooper()).idle();

        EditText confirmation = (EditText) mActivity.findViewById(R.id.etConfirmPassword);
        // The mismatch shows as the error on the confirmation field itself.
        assertEquals(mActivity.getString(R.string.error_passwords_mismatch), confirmation.getError().toString());
    }
}
