package com.lordalor.ui.activities;

import android.app.Fragment;
import android.content.Intent;

import com.lordalor.R;
import com.lordalor.TestServers;
import com.lordalor.database.SqlManager;
import com.lordalor.ui.fragments.SignInFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Before
    public void cleanState()
    {
        // starts the servers first: the app reads their addresses once, when its classes load
        TestServers.reset();
    }

    @Test
    public void startsOnTheSignInPageWithoutASavedLogin()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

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
        sqlManager.saveUser(1, "acme", "token", 3, "uma", "user", "firebase-token");
        sqlManager.closeDatabase();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
