/*
 * Base for clickable text spans drawn in the app's accent colour with no underline; subclasses
 * supply the action in onSpanClicked, which onClick calls.
 */
package com.lordalor.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lordalor.R;

/**
 * Clickable span in the accent colour, without underline.
 */
public abstract class MClickableSpan extends ClickableSpan
{
    private final int mColor;

    public MClickableSpan(Context context)
    {
        mColor = ContextCompat.getColor(context, R.color.accentColor);
    }

    @Override
    public void onClick(View widget)
    {
        onSpanClicked();
    }

    @Override
    public void updateDrawState(TextPaint textPaint)
    {
        // Replaces ClickableSpan's default link colour and underline.
        textPaint.setColor(mColor);
        textPaint.setUnderlineText(false);
    }

    public abstract void onSpanClicked();
}
