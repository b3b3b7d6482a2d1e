// Stand-in for the Android support library's ContextCompat (android.support.v4.content): delegates to the framework Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
    /**
     * Both methods need API 23 here; the support library falls back on older versions.
     */
    public static int getColor(Context context, int id)
    {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }
}
