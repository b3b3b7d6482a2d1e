// Stand-in for the Android support library's ActionMode (android.support.v7.view): wraps the framework android.view.ActionMode and bridges its Callback.
package android.support.v7.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionMode
{
    private android.view.ActionMode mMode;

    /**
     * The support library's ActionMode is abstract with many more members; this stub only wraps a
     * framework mode and offers four of them.
     */
    private ActionMode()
    {
    }

    /**
     * Starts a framework action mode on the activity (AppCompatActivity.startSupportActionMode)
     *
     * @return the mode, or null if none was started
     */
    public static ActionMode start(Activity activity, final Callback callback)
    {
        final ActionMode mode = new ActionMode();
        android.view.ActionMode started = activity.startActionMode(new android.view.ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode frameworkMode, Menu menu)
            {
                mode.mMode = frameworkMode;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode frameworkMode, Menu menu)
            {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode frameworkMode, MenuItem item)
            {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode frameworkMode)
            {
                callback.onDestroyActionMode(mode);
            }
        });
        return started != null ? mode : null;
    }

    public void setTitle(CharSequence title)
    {
        mMode.setTitle(title);
    }

    public void invalidate()
    {
        mMode.invalidate();
    }

    public void finish()
    {
        mMode.finish();
    }

    public MenuInflater getMenuInflater()
    {
        return mMode.getMenuInflater();
    }

    public interface Callback
    {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
