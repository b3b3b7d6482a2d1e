package com.lordalor.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span drawing its text with the given typeface (e.g. a font from the assets).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan
{
    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface)
    {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint)
    {
        apply(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint)
    {
        apply(textPaint);
    }

    private void apply(Paint paint)
    {
        paint.setTypeface(mTypeface);
    }
}
