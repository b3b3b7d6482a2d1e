// Stand-in for the Android support library's PagerAdapter (android.support.v4.view): supplies the pages of a ViewPager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter
{
    public abstract int getCount();

    public CharSequence getPageTitle(int position)
    {
        return null;
    }

    /**
     * Creates the page at position; its view ends up a child of container
     *
     * @return the object that stands for the page
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract boolean isViewFromObject(View view, Object object);
}
