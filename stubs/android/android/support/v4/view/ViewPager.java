// Stand-in for the Android support library's ViewPager (android.support.v4.view): shows one page of its adapter at a time; the current page and its neighbours are created.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout
{
    private PagerAdapter mAdapter;
    private int mCurItem;
    // pages created so far, by position
    private final SparseArray<Object> mPages = new SparseArray<>();
    private final ArrayList<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();

    public ViewPager(Context context)
    {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter)
    {
        mAdapter = adapter;
        mPages.clear();
        mCurItem = 0;
        populate();
    }

    public PagerAdapter getAdapter()
    {
        return mAdapter;
    }

    public void setCurrentItem(int item)
    {
        if (mAdapter != null)
        {
            item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        }
        if (item != mCurItem)
        {
            mCurItem = item;
            populate();
            for (OnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners))
            {
                listener.onPageSelected(item);
            }
        }
    }

    public int getCurrentItem()
    {
        return mCurItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        mOnPageChangeListeners.add(listener);
    }

    /**
     * Creates the pages next to the current one that do not exist yet and shows the current one
     */
    private void populate()
    {
        if (mAdapter == null)
        {
            return;
        }
        int last = Math.min(mCurItem + 1, mAdapter.getCount() - 1);
        for (int i = Math.max(0, mCurItem - 1); i <= last; i++)
        {
            if (mPages.get(i) == null)
            {
                mPages.put(i, mAdapter.instantiateItem(this, i));
            }
        }
        for (int i = 0; i < getChildCount(); i++)
        {
            showIfCurrent(getChildAt(i));
        }
    }

    private void showIfCurrent(View child)
    {
        Object page = mPages.get(mCurItem);
        child.setVisibility(page != null && mAdapter.isViewFromObject(child, page) ? VISIBLE : GONE);
    }

    /**
     * A page's view arrives when its fragment is created
     */
    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);
        if (mAdapter != null)
        {
            showIfCurrent(child);
        }
    }

    public interface OnPageChangeListener
    {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
