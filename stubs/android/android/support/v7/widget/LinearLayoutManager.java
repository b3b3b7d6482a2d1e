// Stand-in for the Android support library's LinearLayoutManager (android.support.v7.widget): the vertical list layout of the RecyclerView stand-in, which it reports on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public LinearLayoutManager(Context context)
    {
    }

    /**
     * Items are laid out in adapter order; with a reverse layout the end of the list stands for the top of the screen
     */
    public void setReverseLayout(boolean reverseLayout)
    {
    }

    /**
     * @return the adapter position of the first item in sight, -1 if none
     */
    public int findFirstVisibleItemPosition()
    {
        return mRecyclerView != null ? mRecyclerView.mFirstVisible : -1;
    }
}
