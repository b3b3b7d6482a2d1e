// Stand-in for the Android support library's AppCompatActivity (android.support.v7.app): the framework Activity, with the support names of its action bar, fragment manager and action mode.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    /**
     * The theme must have no window action bar, as with the support library
     */
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar()
    {
        return new ActionBar(this);
    }

    public FragmentManager getSupportFragmentManager()
    {
        return new FragmentManager(getFragmentManager());
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback)
    {
        return ActionMode.start(this, callback);
    }
}
