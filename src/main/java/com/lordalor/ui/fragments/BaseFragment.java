package com.lordalor.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lordalor.ui.activities.UserProfileActivity;

/**
 * Base class of the app's fragments: the hooks their host activities call
 */
public class BaseFragment extends Fragment
{
    // Title of the page this fragment shows
    protected String mTitle;

    /**
     * Called by the host when the toolbar search text changes
     *
     * @param keyword trimmed, lower-case search text
     */
    public void onSearch(String keyword)
    {
    }

    /**
     * Called by the host when its AppBarLayout scrolls
     */
    public void onAppLayoutOffsetChanged(int offset)
    {
    }

    /**
     * Called by the host before it closes because the chat is gone
     */
    public void onCleanUp()
    {
    }

    /**
     * @return true if the fragment handled the back press itself
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public void redirectToUserProfile(Context context, long userId)
    {
        if (context != null)
        {
            Intent i = new Intent(context, UserProfileActivity.class);
            i.putExtra("userId", userId);
            context.startActivity(i);
        }
    }
}
