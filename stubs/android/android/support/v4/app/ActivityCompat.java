// Stand-in for the Android support library's ActivityCompat (android.support.v4.app): delegates to the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        // Needs API 23 here; the support library also answers on older versions.
        activity.requestPermissions(permissions, requestCode);
    }
}
