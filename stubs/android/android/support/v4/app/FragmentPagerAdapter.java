// Stand-in for the Android support library's FragmentPagerAdapter (android.support.v4.app): each page is a fragment added to the ViewPager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter
{
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm)
    {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Adds the page's fragment to the pager (the container), unless a fragment with its tag is there already
     * (kept by the FragmentManager across a recreation)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        android.app.Fragment fragment = mFragmentManager.mFragmentManager.findFragmentByTag(tag);
        if (fragment == null)
        {
            fragment = getItem(position);
            mFragmentManager.mFragmentManager.beginTransaction()
                    .add(container.getId(), fragment, tag)
                    .commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return ((android.app.Fragment) object).getView() == view;
    }
}
