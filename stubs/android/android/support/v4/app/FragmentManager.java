// Stand-in for the Android support library's FragmentManager (android.support.v4.app): wraps the Activity's android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager
{
    final android.app.FragmentManager mFragmentManager;

    /**
     * Unlike the support library's abstract FragmentManager, this stub is constructed directly
     * around a framework manager.
     */
    public FragmentManager(android.app.FragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction()
    {
        return new FragmentTransaction(mFragmentManager.beginTransaction());
    }

    public Fragment findFragmentById(int id)
    {
        return (Fragment) mFragmentManager.findFragmentById(id);
    }

    public int getBackStackEntryCount()
    {
        return mFragmentManager.getBackStackEntryCount();
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener)
    {
        mFragmentManager.addOnBackStackChangedListener(listener);
    }

    public interface OnBackStackChangedListener extends android.app.FragmentManager.OnBackStackChangedListener
    {
    }
}
