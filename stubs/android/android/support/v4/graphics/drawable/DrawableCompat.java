// Stand-in for the Android support library's DrawableCompat (android.support.v4.graphics.drawable): the framework Drawable tints itself.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat
{
    /**
     * Framework drawables take a tint directly, so no wrapper is needed
     */
    public static Drawable wrap(Drawable drawable)
    {
        return drawable;
    }

    /**
     * Needs API 21 here; the support library also tints on older versions.
     */
    public static void setTint(Drawable drawable, int tint)
    {
        drawable.setTint(tint);
    }
}
