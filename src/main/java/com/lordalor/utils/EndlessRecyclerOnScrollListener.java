package com.lordalor.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore() when the list is scrolled near its last item; once per new page of items.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener
{
    /* items left below the visible ones when the next page is asked for */
    private static final int VISIBLE_THRESHOLD = 5;

    /**
     * True while a page is being loaded. Callers set it back to false when a load fails, so that scrolling retries.
     */
    public boolean loading = true;

    private int mPreviousTotal = 0;
    private LinearLayoutManager mLinearLayoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager)
    {
        mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (loading && totalItemCount > mPreviousTotal)
        {
            loading = false;
            mPreviousTotal = totalItemCount;
        }

        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD))
        {
            onLoadMore();
            loading = true;
        }
    }

    /**
     * Starts again from an empty list.
     */
    public void reset()
    {
        mPreviousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore();
}
