package com.lordalor.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from the assets once. A font that is not in the assets falls back to the default typeface.
 */
public class TypefaceCache
{
    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    public static synchronized Typeface fetchTypeface(Context context, String fontName)
    {
        Typeface typeface = sCache.get(fontName);
        if (typeface == null)
        {
            try
            {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (RuntimeException e)
            {
                typeface = Typeface.DEFAULT;
            }
            sCache.put(fontName, typeface);
        }
        return typeface;
    }
}
