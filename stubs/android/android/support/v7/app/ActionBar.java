// Stand-in for the Android support library's ActionBar (android.support.v7.app): forwards to the Activity's framework action bar, when it has one.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar
{
    private final Activity mActivity;

    ActionBar(Activity activity)
    {
        mActivity = activity;
    }

    public void setHomeAsUpIndicator(int resId)
    {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null)
        {
            bar.setHomeAsUpIndicator(resId);
        }
    }

    public void setHomeButtonEnabled(boolean enabled)
    {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null)
        {
            bar.setHomeButtonEnabled(enabled);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
