// Stand-in for the Android support library's FragmentTransaction (android.support.v4.app): wraps android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction
{
    private final android.app.FragmentTransaction mTransaction;

    FragmentTransaction(android.app.FragmentTransaction transaction)
    {
        mTransaction = transaction;
    }

    public FragmentTransaction addToBackStack(String name)
    {
        mTransaction.addToBackStack(name);
        return this;
    }

    /**
     * Framework fragments animate with animators, not the app's tween R.anim resources: the change is shown without animation
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit)
    {
        return this;
    }

    /**
     * See {@link #setCustomAnimations(int, int, int, int)}
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit)
    {
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment)
    {
        mTransaction.replace(containerViewId, fragment);
        return this;
    }

    public int commit()
    {
        return mTransaction.commit();
    }
}
