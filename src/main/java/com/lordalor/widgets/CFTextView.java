package com.lordalor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lordalor.R;
import com.lordalor.utils.TypefaceCache;

/**
 * TextView with the app's custom font (CFView styleable, like the other CF widgets).
 * After a long click handled by its owner, the touch release can be ignored so that a
 * clickable span (mention, link) under the finger is not fired as well.
 */
public class CFTextView extends TextView
{
    /**
     * Set by the owner in its long-click handler; cleared by the next UP or CANCEL.
     */
    private boolean mIgnoreLongClick;

    public CFTextView(Context context)
    {
        super(context);
        init(context, null);
    }

    public CFTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CFTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        String fontName = null;
        if (attrs != null)
        {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CFView);
            fontName = typedArray.getString(R.styleable.CFView_fontName);
            typedArray.recycle();
        }

        setFont(fontName);
    }

    public void setFont(String fontName)
    {
        // Fonts are not loaded in the layout editor preview.
        if (!isInEditMode())
        {
            setTypeface(TypefaceCache.fetchTypeface(getContext(),
                    TextUtils.isEmpty(fontName) ? getContext().getString(R.string.roboto_regular) : fontName));
        }
    }

    /**
     * When set, the touch gesture in progress ends as a cancel: no click and no span click.
     */
    public void setIgnoreLongClick(boolean ignoreLongClick)
    {
        mIgnoreLongClick = ignoreLongClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        // CANCEL is included so the flag is also cleared when the gesture was already cancelled,
        // keeping the next gesture unaffected.
        if (mIgnoreLongClick && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
        {
            mIgnoreLongClick = false;
            // The event is changed in place; with CANCEL instead of UP, TextView fires neither the
            // click nor a span under the finger.
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}
