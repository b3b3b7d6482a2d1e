// Stand-in for the Android support library's SwipeRefreshLayout (android.support.v4.widget): a FrameLayout whose content is pulled down to refresh; a spinner shows while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout
{
    private final ProgressBar mSpinner;
    private final int mTouchSlop;
    // how far the content must be pulled to refresh
    private final int mTriggerDistance;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;

    public SwipeRefreshLayout(Context context)
    {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(GONE);
        addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing)
    {
        mRefreshing = refreshing;
        mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing)
        {
            mSpinner.bringToFront();
        }
    }

    public boolean isRefreshing()
    {
        return mRefreshing;
    }

    /**
     * The spinner takes the first color
     */
    public void setColorSchemeResources(int... colorResIds)
    {
        // The library's spinner cycles through all the given colors.
        if (colorResIds.length > 0)
        {
            mSpinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
        }
    }

    private boolean canContentScrollUp()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child != mSpinner)
            {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!isEnabled() || mRefreshing || canContentScrollUp())
        {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            mDownY = ev.getY();
            mDragging = false;
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop)
        {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!isEnabled() || mRefreshing)
        {
            return false;
        }
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Nothing follows the finger during the pull, unlike the library, whose circle
                // slides down with the drag. The refresh starts only on release, if the finger
                // moved down more than the trigger distance and the content still cannot scroll
                // up.
                if (ev.getY() - mDownY > mTriggerDistance && !canContentScrollUp())
                {
                    setRefreshing(true);
                    if (mListener != null)
                    {
                        mListener.onRefresh();
                    }
                }
                mDragging = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }

    public interface OnRefreshListener
    {
        void onRefresh();
    }
}
