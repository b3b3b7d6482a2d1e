// Stand-in for the Android support design library's TabLayout (android.support.design.widget): a row of tabs made from a ViewPager's page titles; a click selects the page, the selected tab is underlined.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built on LinearLayout, so the tabs share the width equally and never scroll, unlike the
 * library's TabLayout, which is a HorizontalScrollView.
 */
public class TabLayout extends LinearLayout
{
    /**
     * Until setSelectedTabIndicatorColor is called, the indicator uses Paint's default black,
     * whereas the library takes the theme's accent color.
     */
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private int mSelectedTab;

    public TabLayout(Context context)
    {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mIndicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
    }

    public void setupWithViewPager(final ViewPager viewPager)
    {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position)
    {
        mSelectedTab = position;
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    public void setSelectedTabIndicatorColor(int color)
    {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        View tab = getChildAt(mSelectedTab);
        if (tab != null)
        {
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
