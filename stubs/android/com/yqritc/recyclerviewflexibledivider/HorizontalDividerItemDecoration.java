// Stand-in for recyclerview-flexibledivider's HorizontalDividerItemDecoration (com.yqritc.recyclerviewflexibledivider): leaves space below each item of a vertical RecyclerView and draws a colored line in it.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration
{
    private final Paint mPaint = new Paint();
    private final int mSize;
    private final int mLeftMargin;
    private final int mRightMargin;
    private final VisibilityProvider mVisibilityProvider;
    private final SizeProvider mSizeProvider;

    private HorizontalDividerItemDecoration(Builder builder)
    {
        mPaint.setColor(builder.mColor);
        mSize = builder.mSize;
        mLeftMargin = builder.mLeftMargin;
        mRightMargin = builder.mRightMargin;
        mVisibilityProvider = builder.mVisibilityProvider;
        mSizeProvider = builder.mSizeProvider;
    }

    private int getSize(int position, RecyclerView parent)
    {
        return mSizeProvider != null ? mSizeProvider.dividerSize(position, parent) : mSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent)
    {
        int position = parent.getChildAdapterPosition(view);
        // Every item, the last one included, gets the space and the line here, whereas the library
        // leaves out the last item's divider unless showLastDivider is called on its builder.
        outRect.set(0, 0, 0, position != -1 ? getSize(position, parent) : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == -1 || (mVisibilityProvider != null && mVisibilityProvider.shouldHideDivider(position, parent)))
            {
                continue;
            }
            int top = child.getBottom() + ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(parent.getPaddingLeft() + mLeftMargin, top,
                    parent.getWidth() - parent.getPaddingRight() - mRightMargin, top + getSize(position, parent), mPaint);
        }
    }

    public static class Builder
    {
        private final Context mContext;
        /**
         * Left at 0 the line is transparent, whereas the library draws the theme's listDivider
         * drawable when no color, paint or drawable is given.
         */
        private int mColor;
        // a thin line unless told otherwise
        private int mSize = 2;
        private int mLeftMargin;
        private int mRightMargin;
        private VisibilityProvider mVisibilityProvider;
        private SizeProvider mSizeProvider;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder color(int color)
        {
            mColor = color;
            return this;
        }

        public Builder size(int size)
        {
            mSize = size;
            return this;
        }

        public Builder sizeResId(int sizeId)
        {
            return size(mContext.getResources().getDimensionPixelSize(sizeId));
        }

        public Builder margin(int leftMargin, int rightMargin)
        {
            mLeftMargin = leftMargin;
            mRightMargin = rightMargin;
            return this;
        }

        public Builder visibilityProvider(VisibilityProvider provider)
        {
            mVisibilityProvider = provider;
            return this;
        }

        public Builder sizeProvider(SizeProvider provider)
        {
            mSizeProvider = provider;
            return this;
        }

        public HorizontalDividerItemDecoration build()
        {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
