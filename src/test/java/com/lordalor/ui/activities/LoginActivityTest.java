/*
 * Drives LoginActivity under Robolectric against the test REST and Firebase servers, from the
 * first page through the email page, the team list and the password page to HomeActivity. Each
 * page is a fragment in content_frame, so tests read the current page from there and poll until it
 * changes after a server call. The private helpers at the end act as the user: they tap Sign in,
 * type the email or password and press continue. Other tests cover a saved login, a VIEW intent
 * that clears it, team sign-up, password reset and push registration on first launch. They check
 * the started activities, toasts, MyCreds, the local database and what Firebase or the server
 * holds.
 */
package com.lordalor.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.gcm.RegistrationIntentService;
import com.lordalor.models.Chat;
import com.lordalor.models.MyCreds;
import com.lordalor.models.Organization;
import com.lordalor.ui.fragments.CreateTeamConfirmationFragment;
import com.lordalor.ui.fragments.OrganizationListFragment;
import com.lordalor.ui.fragments.SignInEmailFragment;
import com.lordalor.ui.fragments.SignInFragment;
import com.lordalor.ui.fragments.SignUpTeamFragment;
import com.lordalor.ui.fragments.UserLoginFragment;
import com.lordalor.utils.SPManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Before
    public void cleanState()
    {
        // Clears servers and local state so no saved login carries over; several tests need to
        // start without one.
        TestServers.reset();
    }

    @Test
    public void startsOnTheSignInPageWithoutASavedLogin()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The visible page is whichever fragment sits in content_frame.
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof SignInFragment);
        assertTrue(page.getView().findViewById(R.id.btnSignIn).isShown());
        assertTrue(page.getView().findViewById(R.id.btnCreateTeam).isShown());
    }

    @Test
    public void opensHomeWhenALoginIsSaved()
    {
        SqlManager sqlManager = SqlManager.getInstance(RuntimeEnvironment.getApplication());
        sqlManager.openDatabase();
        // A login written straight to the database: team 1, user id 3 and the user role, the same
        // values the sign-in test later expects in MyCreds.
        sqlManager.saveUser(1, "acme", "token", 3, "uma", "user", "firebase-token");
        sqlManager.closeDatabase();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a saved login the activity skips the pages, starts HomeActivity and finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signsInToTheTeamPickedFromTheListAndSavesTheSync()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        enterEmail(activity, "uma@acme.test");
        // This email belongs to two teams, so a list is shown before the password page, and both
        // team names must be on it.
        TestServers.waitFor("the team list", () -> page(activity) instanceof OrganizationListFragment);
        // findText searches the page's view tree for a TextView whose text equals the team name.
        View team = findText(page(activity).getView(), "acme");
        assertNotNull(findText(page(activity).getView(), "globex"));
        team.performClick();
        // Idling completes the fragment transaction to the password page.
        idle();
        assertTrue(page(activity) instanceof UserLoginFragment);
        enterPassword(activity, "user-pass");

        // Login is asynchronous; peeking instead of getting leaves the recorded start in place so
        // it can be read next.
        TestServers.waitFor("HomeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home receives the entered email as an extra.
        assertEquals("uma@acme.test", home.getStringExtra("email"));
        assertTrue(activity.isFinishing());

        // MyCreds is filled from the login answer for the team that was picked.
        MyCreds creds = MyCreds.getInstance(activity);
        assertEquals(1, creds.mOrgId);
        assertEquals("acme", creds.mOrgName);
        assertEquals(3, creds.mUserId);
        assertEquals("user", creds.mOrgRole);
        SqlManager sqlManager = SqlManager.getInstance(activity);
        sqlManager.openDatabase();
        // the other members: the list leaves out the signed-in user (no contact chat with oneself)
        assertEquals(2, sqlManager.getOrganizationMemberList(false, new ArrayList<Long>()).size());
        // The chat list holds the two seeded chats with id 1, one of type 1 and one of type 2.
        ArrayList<Chat> chats = sqlManager.getChatListWLM();
        sqlManager.closeDatabase();
        assertEquals(2, chats.size());
        assertTrue(chats.stream().anyMatch(c -> c.type == 1 && c.id == 1));
        assertTrue(chats.stream().anyMatch(c -> c.type == 2 && c.id == 1));
        // The profile reaches Firebase after login, so the test polls the REST read until it holds
        // the user's name.
        TestServers.waitFor("the profile in Firebase", () -> firebase("acme/users/3/profile").contains("uma"));
    }

    @Test
    public void goesStraightToThePasswordWhenTheEmailIsInOneTeam()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An email in only one team skips the team list.
        enterEmail(activity, "olivia@acme.test");

        TestServers.waitFor("the password page", () -> page(activity) instanceof UserLoginFragment);
        // The password page receives the team as the Parcelable "org" argument.
        assertEquals("acme", page(activity).getArguments().<Organization>getParcelable("org").name);
    }

    @Test
    public void tellsAnEmailInNoTeamSo()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        enterEmail(activity, "nobody@acme.test");

        // The lookup is asynchronous, so the test polls the latest toast for this message; the
        // email page stays current.
        TestServers.waitFor("the Snackbar", () -> "You are not registered with any company!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page(activity) instanceof SignInEmailFragment);
    }

    @Test
    public void showsTheServersMessageAndSavesNothingForAWrongPassword()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterEmail(activity, "olivia@acme.test");
        TestServers.waitFor("the password page", () -> page(activity) instanceof UserLoginFragment);

        enterPassword(activity, "wrong-pass");

        // The test waits for any toast, then checks that it carries the server's reason after the
        // "Login failed: " prefix.
        TestServers.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login failed: Invalid password.", ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity) instanceof UserLoginFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login starts nothing and leaves MyCreds null.
        assertNull(MyCreds.getInstance(activity));
    }

    @Test
    public void showsTheEmailErrorOnTheFieldAndSendsNothing()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnSignIn).performClick();
        idle();

        EditText email = (EditText) activity.findViewById(R.id.etEmail);
        // An address without a dot in its domain makes the field show the invalid-email error and
        // keeps continue disabled, so no request is made and no toast appears.
        email.setText("olivia@acme");
        View next = activity.findViewById(R.id.btnContinue);

        assertEquals(activity.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertFalse(next.isEnabled());
        assertTrue(page(activity) instanceof SignInEmailFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsUpATeam()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records started activities but does not launch them, so the test builds
        // SignUpTeamActivity from the recorded intent.
        activity.findViewById(R.id.btnCreateTeam).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpTeamActivity.class.getName(), started.getComponent().getClassName());
        SignUpTeamActivity signUp = Robolectric.buildActivity(SignUpTeamActivity.class, started).setup().get();
        assertTrue(page(signUp) instanceof SignUpTeamFragment);

        ((EditText) signUp.findViewById(R.id.etEmail)).setText("new.owner@initech.test");
        View next = signUp.findViewById(R.id.btnContinue);
        // A well-formed email enables continue.
        assertTrue(next.isEnabled());
        next.performClick();

        // Once the server answers, the confirmation page shows the check-email title.
        TestServers.waitFor("the confirmation", () -> page(signUp) instanceof CreateTeamConfirmationFragment);
        assertNotNull(findText(page(signUp).getView(), signUp.getString(R.string.title_check_email)));
    }

    @Test
    public void resetsAForgottenPassword()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterEmail(activity, "olivia@acme.test");
        TestServers.waitFor("the password page", () -> page(activity) instanceof UserLoginFragment);

        // The forgot-password link on the password page starts ForgotPasswordActivity.
        activity.findViewById(R.id.tvForgotPassword).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), started.getComponent().getClassName());
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started).setup().get();
        ((EditText) reset.findViewById(R.id.etEmail)).setText("olivia@acme.test");
        View button = reset.findViewById(R.id.btnResetPassword);
        assertTrue(button.isEnabled());
        button.performClick();

        // The reset screen finishes once the request succeeds, and a toast names the address the
        // link was sent to.
        TestServers.waitFor("the screen to close", reset::isFinishing);
        assertEquals("A link to reset your password has been sent to olivia@acme.test.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aViewIntentClearsTheSavedLoginAndShowsTheSignInPage()
    {
        SqlManager sqlManager = SqlManager.getInstance(RuntimeEnvironment.getApplication());
        sqlManager.openDatabase();
        sqlManager.saveUser(1, "acme", "token", 3, "uma", "user", "firebase-token");
        sqlManager.closeDatabase();

        // An ACTION_VIEW intent carrying a URL as its data.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://lordalor.example/acme"));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, view).setup().get();

        assertTrue(page(activity) instanceof SignInFragment);
        // Even with a saved login, a VIEW intent keeps the activity on the first page, starts
        // nothing and deletes the stored credentials.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        sqlManager.openDatabase();
        assertNull(sqlManager.getCreds());
        sqlManager.closeDatabase();
    }

    @Test
    public void firstLaunchRegistersForPushAndSignsInWithTheToken() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The first launch starts RegistrationIntentService; since it is only recorded, the test
        // builds the service and runs one command itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        // The token is stored in SPManager asynchronously, and then the gcmRegistrationComp
        // broadcast must also be sent before sign-in continues.
        TestServers.waitFor("the GCM token", () -> SPManager.getInstance(app).getGCMToken() != null);
        String token = SPManager.getInstance(app).getGCMToken();
        TestServers.waitFor("gcmRegistrationComp", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "gcmRegistrationComp".equals(i.getAction())));

        enterEmail(activity, "olivia@acme.test");
        TestServers.waitFor("the password page", () -> page(activity) instanceof UserLoginFragment);
        enterPassword(activity, "owner-pass");
        TestServers.waitFor("HomeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);

        // The server must hold exactly one session, for user 1, with the push token as deviceId
        // and android as the device type.
        JSONArray sessions = TestServers.held("sessions");
        assertEquals(1, sessions.length());
        assertEquals(1, sessions.getJSONObject(0).getLong("userId"));
        assertEquals(token, sessions.getJSONObject(0).getString("deviceId"));
        assertEquals("android", sessions.getJSONObject(0).getString("device_type"));
    }

    //------------------------------ the user's part --------------------------------//

    private static Fragment page(Activity activity)
    {
        // Returns null while no fragment is in the frame, which makes the instanceof checks false
        // while polling.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle()
    {
        // Runs every pending main-looper task, such as the fragment transaction a click starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** From the first page: "Sign in", types the email and continues. */
    private static void enterEmail(LoginActivity activity, String email)
    {
        // Sign in opens the email page, and idling creates its views before findViewById looks for
        // them.
        activity.findViewById(R.id.btnSignIn).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        View next = activity.findViewById(R.id.btnContinue);
        // The email has to pass the form's check, which enables continue, or the test fails here.
        assertTrue(next.isEnabled());
        next.performClick();
    }

    /** On the password page: types the password and signs in. */
    private static void enterPassword(LoginActivity activity, String password)
    {
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // The button is looked up inside the current page rather than the whole activity because
        // the first page uses the same id, btnSignIn.
        View signIn = page(activity).getView().findViewById(R.id.btnSignIn);
        assertTrue(signIn.isEnabled());
        signIn.performClick();
    }

    private static View findText(View view, String text)
    {
        // Depth-first search: any TextView, Buttons included, whose whole text equals the string
        // is a match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // Null when nothing in this subtree matches.
        return null;
    }

    /** What Firebase holds at a path, as JSON text (firebase-server's REST). */
    private static String firebase(String path)
    {
        // Reading path.json over Firebase's REST interface returns the node as JSON text.
        try (InputStream in = new URL(TestServers.sFirebaseUrl + "/" + path + ".json").openStream())
        {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        catch (Exception e)
        {
            // Any I/O failure becomes an AssertionError, so the test fails with its cause.
            throw new AssertionError(e);
        }
    }
}
