/*
 * Custom view that draws four dots in a row, filling the first mSelectedTillIndex of them with the
 * accent colour and the rest light grey. init converts the dp sizes to pixels once. onMeasure asks
 * for exactly the dots plus padding, and onDraw centres the row in whatever size the parent gives.
 * setSelectedTillIndex clamps its argument and redraws.
 */
package com.lordalor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lordalor.R;

/**
 * Row of dots showing the steps of the login wizard; the dots of the steps reached so far are selected.
 */
public class PageIndicator extends View
{
    /* SignIn -> SignInEmail -> OrganizationList -> UserLogin */
    private static final int DOT_COUNT = 4;

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_SPACING_DP = 8;

    private Paint mSelectedPaint;
    private Paint mUnselectedPaint;
    private float mDotSize;
    private float mDotSpacing;
    private int mSelectedTillIndex;

    public PageIndicator(Context context)
    {
        super(context);
        init(context);
    }

    public PageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: on a screen with density 2.0, dots are 16px wide with 16px gaps.
        mDotSize = DOT_SIZE_DP * density;
        mDotSpacing = DOT_SPACING_DP * density;

        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.accentColor));

        mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnselectedPaint.setColor(Color.LTGRAY);
    }

    /**
     * Selects the dots 0..index-1.
     */
    public void setSelectedTillIndex(int index)
    {
        // Clamped to 0..DOT_COUNT, so -1 selects no dot and 7 selects all four.
        mSelectedTillIndex = Math.max(0, Math.min(index, DOT_COUNT));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example at density 2: 4*16 + 3*16 = 112px wide and 16px high, plus padding; resolveSize
        // then keeps this within the parent's limits.
        int width = (int) Math.ceil(DOT_COUNT * mDotSize + (DOT_COUNT - 1) * mDotSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mDotSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float contentWidth = DOT_COUNT * mDotSize + (DOT_COUNT - 1) * mDotSpacing;
        // Half the free width goes to the left, centring the row; in a view narrower than the dots
        // this goes negative and the outer dots are clipped.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = mDotSize / 2;

        for (int i = 0; i < DOT_COUNT; i++)
        {
            // Each centre is one dot plus one gap further on: at density 2 with no padding in a
            // 112px view, the centres are 8, 40, 72 and 104.
            float centerX = left + radius + i * (mDotSize + mDotSpacing);
            canvas.drawCircle(centerX, centerY, radius, i < mSelectedTillIndex ? mSelectedPaint : mUnselectedPaint);
        }
    }
}
