// Stand-in for the Android support design library's CollapsingToolbarLayout (android.support.design.widget): a FrameLayout that draws its title in the expanded style over its bottom edge; it never collapses.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toolbar;

public class CollapsingToolbarLayout extends FrameLayout
{
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTitleMargin;
    private CharSequence mTitle;

    public CollapsingToolbarLayout(Context context)
    {
        this(context, null);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, getResources().getDisplayMetrics()));
        mTitleMargin = (int) (16 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setTitle(CharSequence title)
    {
        mTitle = title;
        invalidate();
    }

    /**
     * The collapsed title is the one of the toolbar inside
     */
    public void setCollapsedTitleTextColor(int color)
    {
        // Only a framework android.widget.Toolbar child is recoloured; the support library's class
        // leaves its toolbar alone and colours the collapsed title it draws itself.
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof Toolbar)
            {
                ((Toolbar) child).setTitleTextColor(color);
            }
        }
    }

    public void setExpandedTitleColor(int color)
    {
        mTitlePaint.setColor(color);
        invalidate();
    }

    /**
     * Takes the text size and color of a TextAppearance style
     */
    public void setExpandedTitleTextAppearance(int resId)
    {
        TypedArray a = getContext().obtainStyledAttributes(resId,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        mTitlePaint.setTextSize(a.getDimensionPixelSize(0, (int) mTitlePaint.getTextSize()));
        mTitlePaint.setColor(a.getColor(1, mTitlePaint.getColor()));
        a.recycle();
        invalidate();
    }

    public void setExpandedTitleTypeface(Typeface typeface)
    {
        mTitlePaint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (mTitle != null)
        {
            canvas.drawText(mTitle, 0, mTitle.length(), mTitleMargin, getHeight() - mTitleMargin, mTitlePaint);
        }
    }
}
