/*
 * An edit text that sizes its width to fit its current text, up to a maximum. onMeasure lets the
 * parent class measure first, then replaces only the width with the text's pixel width plus
 * horizontal padding and keeps the measured height. The maximum comes from an Integer view tag, or
 * else from the width the parent class measured.
 */
package com.lordalor.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class DynamicWidthCFEditText extends CFEditText {

    private Rect mTextBounds;
    private int mOffset = 10;

    public DynamicWidthCFEditText(Context context) {
        super(context);
        mTextBounds = new Rect();
        init(context);
    }

    public DynamicWidthCFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextBounds = new Rect();
        init(context);
    }

    public DynamicWidthCFEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextBounds = new Rect();
        init(context);
    }

    private void init(Context context) {

    }


   @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        String mText = getText() != null ? getText().toString() :"";
        // The tag holds the maximum allowed width, else the layout's
        int maxWidth = width;
        if(getTag() != null){
            // The tag must hold an Integer, because any other object makes this cast throw.
            maxWidth = (int) getTag();
        }
        // Empty text keeps the width from super.onMeasure unchanged.
        if(mText.length() > 0){
            // For example, text measuring 87.3 px becomes 87 after adding 0.5 and truncating. With
            // 8 px padding on each side that gives 103, which is kept unless the maximum is
            // smaller.
            int mExpectedWith = (int) (getPaint().measureText(mText) + 0.5f) +
                    this.getPaddingLeft() + this.getPaddingRight();

            if(mExpectedWith > maxWidth){
                width = maxWidth;
            } else{
                width = mExpectedWith;
            }
        }

        setMeasuredDimension(width, height);
    }


}
