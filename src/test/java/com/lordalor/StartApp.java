package com.lordalor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalor.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts stubs/server and the app as the launcher does (LoginActivity, in Robolectric, pointed at the stand-ins, so
 * that it can sign in) and prints what its first screen shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        TestServers.reset();
        // setup() runs create, start and resume, so the view tree is laid out before it is walked.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder screen)
    {
        // A hidden view is skipped with everything under it, so only what the first screen
        // actually shows is printed.
        if (!view.isShown())
        {
            return;
        }
        // Empty text is left out, such as a blank input. Buttons and EditTexts are TextViews too
        // and print under their own class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            screen.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), screen);
            }
        }
    }
}
